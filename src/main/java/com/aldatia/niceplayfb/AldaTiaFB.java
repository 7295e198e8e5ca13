/*
 * Wraps a Facebook SDK session so a host activity can publish a feed story, send app requests,
 * share content with one picked friend, and fetch friend lists. Each public action stores its
 * activity, listener and share code in static fields and raises a pending flag. The shared status
 * callback then runs the matching action once the session is open, whether the session was already
 * open or a login had to start first. Because all state is static, a later call overwrites the
 * activity, share code and listeners of an earlier one. The host must forward its lifecycle and
 * onActivityResult calls here so that login, permission and friend-picker results reach this
 * class.
 */
package com.aldatia.niceplayfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AldaTiaFB {

	/*
	 * outer_activity
	 * 
	 * store outer activity
	 */

	static Activity outer_activity = null;
	/**
	 * Request code for PickFriendsActivity. onActivityResult uses it to tell picker results apart
	 * from SDK login and permission results, which go to the session instead.
	 */
	private static final int PICK_FRIENDS_ACTIVITY = 1;

	// setter
	private static void setOuter_activity(Activity activity) {
		// A null argument keeps the last stored activity, which dialogs, toasts, permission
		// requests and the picker launch all use.
		if ((outer_activity == activity) || (activity == null))
			return;
		outer_activity = activity;
	}

	private static final List<String> PUBLISH_PERMISSIONS = Arrays
			.asList("publish_actions");
	
	// Read permissions required before picking a friend to share with
	private static final List<String> SHARE_PERMISSIONS = Arrays
			.asList("user_friends", "public_profile");
	/**
	 * Shared by both friend fetches; each successful response replaces the list with a new one.
	 */
	private static List<FriendsObj> list = null;
	private static FriendsObj friendsObj = null;
	private static String type;

	public static String version = "10405051740";

	/**
	 * isPublish, isInvite and isShare are set by the public actions and cleared by
	 * onSessionStateChange, either after the action runs or when the active session's login fails.
	 */
	private static boolean isPublish = false;

	private static boolean isInvite = false;

	private static boolean isShare = false;
	
	/**
	 * Passed to AsyncTaskForFB to fetch the content to share; it is null when a two-argument
	 * overload is used.
	 */
	private static String _shareCode;
	/**
	 * Created in onCreate; the other lifecycle forwards dereference it, so onCreate must be called
	 * before them.
	 */
	private static UiLifecycleHelper uiHelper;

	static OnAldaTiaFBPublishStoryOnMeListener onAldaTiaFBPublishStoryOnMeListener;
	private static OnAldaTiaFBInviteFriendsListener onAldaTiaFBInviteFriendsListener;
	static OnAldaTiaFBShareWithFriendsListener onAldaTiaFBShareWithFriendsListener;
	private static OnAldaTiaFBGetFriendsListListener onAldaTiaFBGetFriendsListListener;

	/**
	 * One callback instance is shared by uiHelper and every openActiveSession call, so every
	 * session change goes through onSessionStateChange.
	 */
	private static Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	public static void publishStory(Activity mActivity, String shareableCode,
			OnAldaTiaFBPublishStoryOnMeListener onAldaTiaFBPublishStoryOnMeListener) {
		// The flag is set before any session call so that the callback fired by the session
		// already sees the pending action.
		isPublish = true;
		setOuter_activity(mActivity);
		_shareCode = shareableCode;
		AldaTiaFB.onAldaTiaFBPublishStoryOnMeListener = onAldaTiaFBPublishStoryOnMeListener;

		// When no open session exists, ensureOpenSession has already started a login with UI and
		// returns false; the story is then published from the callback after that login opens the
		// session.
		if (ensureOpenSession()) {
			Session.openActiveSession(mActivity, false, callback);
			Log.d("niceplayfb", "versionCode :" + version);
		}
	}

	public static void publishStory(Activity mActivity,
			OnAldaTiaFBPublishStoryOnMeListener onAldaTiaFBPublishStoryOnMeListener) {
		publishStory(mActivity, null, onAldaTiaFBPublishStoryOnMeListener);
	}

	public static void inviteFriends(Activity mActivity,
			OnAldaTiaFBInviteFriendsListener onAldaTiaFBInviteFriendsListener) {

		isInvite = true;
		setOuter_activity(mActivity);

		AldaTiaFB.onAldaTiaFBInviteFriendsListener = onAldaTiaFBInviteFriendsListener;
		// Facebook enable
		 if (ensureOpenSession()) {
			Session.openActiveSession(mActivity, false, callback);
		 }
	}
	


	/**
	 * Sharing first needs the read permissions and a friend picked in PickFriendsActivity before
	 * the content is posted to that friend.
	 */
	public static void shareLink(Activity mActivity, String shareableCode,
			OnAldaTiaFBShareWithFriendsListener onAldaTiaFBShareWithFriendsListener) {
		isShare = true;
		setOuter_activity(mActivity);
		_shareCode = shareableCode;
		AldaTiaFB.onAldaTiaFBShareWithFriendsListener = onAldaTiaFBShareWithFriendsListener;

		if (ensureOpenSession()) {
			Session.openActiveSession(mActivity, false, callback);
		}
	}

	public static void shareLink(Activity mActivity,
			OnAldaTiaFBShareWithFriendsListener onAldaTiaFBShareWithFriendsListener) {
		shareLink(mActivity, null, onAldaTiaFBShareWithFriendsListener);
	}

	/**
	 * Log out Facebook
	 * 
	 * @param mActivity
	 *            : your current activity
	 */
	public static void logoutFB(Activity mActivity) {
		Session session = Session.getActiveSession();
		setOuter_activity(mActivity);
		if (session != null) {
			// Clearing the token means the next action shows the login screen again; the toast
			// appears only when a session existed.
			session.closeAndClearTokenInformation();
			Toast.makeText(outer_activity, "Log out Facebook",
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * this specialFriendsListGetListener is a Listener to getting friends list
	 * or getting NonPlayGame friends
	 */
	public static void getFriendsList(
			OnAldaTiaFBGetFriendsListListener specialFriendsListGetListener, String fbflag) {
		// Flag "A" loads /me/friends and "B" loads /me/invitable_friends; any other flag only
		// stores the listener and type. A null flag throws NullPointerException.
		onAldaTiaFBGetFriendsListListener = specialFriendsListGetListener;
		type = fbflag;
		if (fbflag.equals("A")) {
			getPlayGameFriendsList();
		} else if (fbflag.equals("B")) {
			getNonPlayGameFriends();
		}
	}

	/**
	 * Does the same as getFriendsList with flag "B", but leaves type unchanged.
	 */
	public static void getfriend(
			OnAldaTiaFBGetFriendsListListener specialFriendsListGetListener) {
		onAldaTiaFBGetFriendsListListener = specialFriendsListGetListener;

		getNonPlayGameFriends();
	}

	// used with Activity Lifecycle
	public static void onCreate(Bundle savedInstanceState, Activity mActivity) {
		// Must be called from the host's onCreate before any of the other lifecycle forwards.
		uiHelper = new UiLifecycleHelper(mActivity, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	public static void onResume() {
		uiHelper.onResume();
	}

	public static void onPause() {
		uiHelper.onPause();
	}

	public static void onDestroy() {
		uiHelper.onDestroy();
	}

	public static void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public static void onActivityResult(Activity mActivity, int requestCode,
			int resultCode, Intent data) {

		if (requestCode == PICK_FRIENDS_ACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				// With RESULT_OK the picker always attaches an intent whose extras hold the
				// friendId.
				Bundle b = data.getExtras();
				String friendId = b.getString("friendId");
				shareContentWithFriend(friendId);
			}
			else if ((resultCode == Activity.RESULT_CANCELED) && (onAldaTiaFBShareWithFriendsListener != null))
			{
				// A cancel, including Done with nothing selected, reaches the share listener as a
				// FacebookException with no message.
				FacebookException error = new FacebookException();
				onAldaTiaFBShareWithFriendsListener.onAldaTiaFBShareWithFriendsCompletion(error);					
			}
		} else {
			// Any other request code is treated as an SDK login or permission screen and handed to
			// the session, which then drives the status callback.
			Session session = Session.getActiveSession();
			if (data != null) {
				Bundle b = data.getExtras();
				System.out.print(b);
			}
			if (session != null) {
				// Prefers the activity stored by the last action and falls back to the argument
				// when none is stored.
				Activity innerActivity = (AldaTiaFB.outer_activity == null) ? mActivity
						: AldaTiaFB.outer_activity;
				session.onActivityResult(innerActivity,
						requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Returns true only when the active session exists and is open. Otherwise it opens a session
	 * with login UI and returns false, leaving the pending flag for the callback to act on.
	 */
	private static boolean ensureOpenSession() {
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(outer_activity, true, callback);
			return false;
		}
		return true;
	}

	/**
	 * Only one pending action runs per opened callback, in the order share, publish, invite. For
	 * example, with isShare and isPublish both set, the first opened callback starts the picker
	 * and the story waits for a later opened callback.
	 */
	private static void onSessionStateChange(Session session,
			SessionState state, Exception exception) {
		// A login that opens a new session closes the one it replaces, which reports
		// CLOSED_LOGIN_FAILED too: only the active session's failure drops the pending actions.
		if (state == SessionState.CLOSED_LOGIN_FAILED && session == Session.getActiveSession()) {
			isPublish = false;
			isInvite = false;
			isShare = false;
		} else if (session != null && session.isOpened()
				&& state.isOpened()) {
			// Returning without clearing isShare lets the callback that follows the permission
			// grant, which is also an opened state, start the picker.
			if (isShare
					&& !isSubsetOf(SHARE_PERMISSIONS, session.getPermissions())) {
				requestSharePermission();
				return;
			}
			if (isShare) {
				startPickFriendNow();
				isShare = false;
				return;
			}
			if (isPublish) {
				publishStoryNow();
				isPublish = false;
				return;
			}

			if (isInvite) {
				inviteFriendsNow();
				isInvite = false;
				return;
			}
		}
	}

	/**
	 * An empty subset yields true. With SHARE_PERMISSIONS and granted permissions
	 * [public_profile], the loop stops at user_friends and returns false.
	 */
	private static boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private static void requestSharePermission() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					outer_activity, SHARE_PERMISSIONS);
			// The permission screen's result comes back through onActivityResult to the session,
			// which then calls the shared callback.
			session.requestNewReadPermissions(newPermissionsRequest);
		}
	}
	
	/**
	 * An array gives element 0 for a post on the user's own feed and element 1 for a post to a
	 * friend; a JSONObject is used as it is. Any missing key or too short an array makes the
	 * method return null. Only a post to a friend gets the "to" key.
	 */
	static Bundle generateFacebookBundle(Object jObject, boolean onMe, String friendId) {
		
		JSONObject innerJObj = null;
		Bundle b = new Bundle();
		
		try {
			if (jObject.getClass().equals(JSONArray.class)){
				JSONArray transJArr = (JSONArray)jObject;
				if (onMe)
					innerJObj = transJArr.getJSONObject(0);
				else
					innerJObj = transJArr.getJSONObject(1);
			} else {
				innerJObj = (JSONObject)jObject;
			}
		
			String picUrl = innerJObj.getString("Picture");
			// A picture URL starting with "https" is replaced by a fixed icon URL; any other URL
			// is used unchanged.
			if (picUrl.startsWith("https"))
				picUrl = "http://www.game-site.example/images/icon/DX2.png";
			b.putString("name", innerJObj.getString("Name"));
			b.putString("caption", innerJObj.getString("Caption"));
			b.putString("description", innerJObj.getString("Description"));
			b.putString("link", innerJObj.getString("Link"));
			b.putString("picture", picUrl);
			if (!onMe)
				b.putString("to", friendId);
		} catch (JSONException e) {
			e.printStackTrace();
			b = null;
		}
		return b;
	}

	private static void publishStoryNow() {
		Session session = Session.getActiveSession();

		if (session != null) {
			// GetShareCode Async
			new AsyncTaskForFB(outer_activity, _shareCode,
					new AsyncTaskForFB.OnAldaTiaFBAsyncTaskListener() {

						// Runs when AsyncTaskForFB delivers the fetched content, which is then
						// shown in a feed dialog on the stored activity.
						public void onAldaTiaFBAsyncTaskCompletion(JSONArray result) {
							Bundle params = AldaTiaFB.generateFacebookBundle(result, true, null);
							
							// Invoke the dialog
							WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
							outer_activity, Session
									.getActiveSession(), params))
											.setOnCompleteListener(
													new WebDialog.OnCompleteListener() {
				
														public void onComplete(Bundle values,
																FacebookException error) {
															// The listener receives null only when the dialog
															// returns a post_id. A result without one becomes a
															// cancel error, and a dialog error, whether a cancel
															// or not, is passed through unchanged.
															if (error == null) {
																final String postId = values.getString("post_id");
																if (postId != null) {
																	if(onAldaTiaFBPublishStoryOnMeListener != null)
																		onAldaTiaFBPublishStoryOnMeListener.onAldaTiaFBPublishStoryOnMeCompletion(null);
																} else {
																	if(onAldaTiaFBPublishStoryOnMeListener != null) {
																		FacebookException errorWithShare = new FacebookException("Share with friends: User clicked the Cancel button");
																		onAldaTiaFBPublishStoryOnMeListener.onAldaTiaFBPublishStoryOnMeCompletion(errorWithShare);
																	}
																}
															} else if (error instanceof FacebookOperationCanceledException) {
																if(onAldaTiaFBPublishStoryOnMeListener != null)
																	onAldaTiaFBPublishStoryOnMeListener.onAldaTiaFBPublishStoryOnMeCompletion(error);
															} else {
																if(onAldaTiaFBPublishStoryOnMeListener != null)
																	onAldaTiaFBPublishStoryOnMeListener.onAldaTiaFBPublishStoryOnMeCompletion(error);
															}
														}
				
													}).build();
							feedDialog.show();
						}
					}).fireInTheHole();
		}
	}

	/**
	 * Shows the requests dialog on the stored activity. A returned "request" id reports null to
	 * the listener, a missing id reports a cancel error, and a dialog error is passed through.
	 */
	private static void inviteFriendsNow() {
		Bundle params =new Bundle();
		params.putString("message", "邀請好友");
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				outer_activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					public void onComplete(final Bundle values,
							final FacebookException error) {
									if (error != null) {
										if(onAldaTiaFBInviteFriendsListener != null)
											onAldaTiaFBInviteFriendsListener.onAldaTiaFBInviteFriendsCompletion(error);
									}
									else {
											final String requestId = values.getString("request");
											if (requestId != null) {
												if(onAldaTiaFBInviteFriendsListener != null)
													onAldaTiaFBInviteFriendsListener.onAldaTiaFBInviteFriendsCompletion(null);
											} else {
												if(onAldaTiaFBInviteFriendsListener != null) {
													FacebookException errorWithInvite = new FacebookException("Invite friends: User clicked the Cancel button");
													onAldaTiaFBInviteFriendsListener.onAldaTiaFBInviteFriendsCompletion(errorWithInvite);
												}
											}
										}
							}

		}).build();
		requestsDialog.show();
	}

	/*
	 * startActivityForResult
	 */
	private static void startPickFriendNow() {
		// Opens the picker for the logged-in user's friends (null user id), with single selection
		// and a title bar. It starts from the stored activity, so its result arrives in the host's
		// onActivityResult, which must forward it here.
		Intent i = new Intent(outer_activity, PickFriendsActivity.class);
    	PickFriendsActivity.populateParameters(i, null, false, true);
        outer_activity.startActivityForResult(i, PICK_FRIENDS_ACTIVITY);
	}
	
	/**
	 * Follows the same path as publishStoryNow, but takes element 1 of the fetched content,
	 * addresses the post to friendId and reports to the share listener.
	 */
	private static void shareContentWithFriend (final String friendId){
		Session session = Session.getActiveSession();

		if (session != null) {
			// GetShareCode Async
			new AsyncTaskForFB(outer_activity, _shareCode,
					new AsyncTaskForFB.OnAldaTiaFBAsyncTaskListener() {

						public void onAldaTiaFBAsyncTaskCompletion(final JSONArray result) {
								Bundle params = AldaTiaFB.generateFacebookBundle(result, false, friendId);
								
								// Invoke the dialog
								WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
												outer_activity, Session
														.getActiveSession(), params))
														.setOnCompleteListener(
																new WebDialog.OnCompleteListener() {
																	public void onComplete(Bundle values,
																			FacebookException error) {
																		if (error == null) {
																			final String postId = values.getString("post_id");
																			if (postId != null) {
																				if(onAldaTiaFBShareWithFriendsListener != null)
																					onAldaTiaFBShareWithFriendsListener.onAldaTiaFBShareWithFriendsCompletion(null);
																			} else {
																				if(onAldaTiaFBShareWithFriendsListener != null) {
																					FacebookException errorWithShare = new FacebookException("Share with friends: User clicked the Cancel button");
																					onAldaTiaFBShareWithFriendsListener.onAldaTiaFBShareWithFriendsCompletion(errorWithShare);
																				}
																			}
																		} else if (error instanceof FacebookOperationCanceledException) {
																			if(onAldaTiaFBShareWithFriendsListener != null)
																				onAldaTiaFBShareWithFriendsListener.onAldaTiaFBShareWithFriendsCompletion(error);
																		} else {
																			if(onAldaTiaFBShareWithFriendsListener != null)
																				onAldaTiaFBShareWithFriendsListener.onAldaTiaFBShareWithFriendsCompletion(error);
																		}
																	}
																}).build();
								feedDialog.show();
						}
					}).fireInTheHole();
		}
	}

	/**
	 * Does nothing without an open session. Each entry needs picture.data.url; a JSONException
	 * anywhere in the response drops the whole result, so the listener is not called.
	 */
	public static void getPlayGameFriendsList() {


		Session session = Session.getActiveSession();

		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		if ((session != null) && session.isOpened())
			new Request(session, "/me/friends", params, HttpMethod.GET,
					new Request.Callback() {
						// 接收回應之後的處理
						public void onCompleted(Response response) {
							if (response != null) {
								String responsedata = response.getRawResponse();
								try {
									JSONObject jsonObject = new JSONObject(
											responsedata);
									JSONArray data = jsonObject.getJSONArray("data");
									list = new ArrayList<FriendsObj>();
									for (int i = 0; i < data.length(); i++) {
										JSONObject innerObj = data.getJSONObject(i);
										JSONObject picture = innerObj.getJSONObject("picture");
										String name = innerObj.getString("name");
										String id = innerObj.getString("id");
										JSONObject indata = picture.getJSONObject("data");
										String url = indata.getString("url");
										friendsObj = new FriendsObj();
										friendsObj.setName(name);
										friendsObj.setId(id);
										friendsObj.setUrl(url);
										list.add(friendsObj);
									}
									onAldaTiaFBGetFriendsListListener.onAldaTiaFBGetFriendsListCompletion(list);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).executeAsync();
	}
	
	/**
	 * Sends no fields parameter and still reads name, id and picture.data.url from each entry, so
	 * a missing picture fails the whole parse the same way.
	 */
	public static void getNonPlayGameFriends() {

		Session session = Session.getActiveSession();
		if ((session != null) && session.isOpened())
			new Request(
					session,
					"/me/invitable_friends",
					null,
					HttpMethod.GET,
					new Request.Callback() {
						// 接收回應之後的處理
						public void onCompleted(Response response) {

							if (response != null) {
								String responsedata = response.getRawResponse();
								try {
									JSONObject jsonObject = new JSONObject(
											responsedata);
									JSONArray data = jsonObject
											.getJSONArray("data");
									list = new ArrayList<FriendsObj>();

									for (int i = 0; i < data.length(); i++) {

										JSONObject innerObj = data
												.getJSONObject(i);
										JSONObject picture = innerObj
												.getJSONObject("picture");
										String name = innerObj
												.getString("name");
										String id = innerObj.getString("id");
										JSONObject indata = picture
												.getJSONObject("data");
										String url = indata.getString("url");

										friendsObj = new FriendsObj();

										friendsObj.setName(name);
										friendsObj.setId(id);
										friendsObj.setUrl(url);
										list.add(friendsObj);
									}
									onAldaTiaFBGetFriendsListListener.onAldaTiaFBGetFriendsListCompletion(list);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).executeAsync();
	}
	
	/**
	 * The three action listeners receive null on success and an exception on failure or cancel.
	 */
	public static interface OnAldaTiaFBPublishStoryOnMeListener {
	    public void onAldaTiaFBPublishStoryOnMeCompletion(Exception e);
	}
	
	public static interface OnAldaTiaFBInviteFriendsListener {
	    public void onAldaTiaFBInviteFriendsCompletion(Exception e);
	}
	
	public static interface OnAldaTiaFBShareWithFriendsListener {
	    public void onAldaTiaFBShareWithFriendsCompletion(Exception e);
	}
	
	public static interface OnAldaTiaFBGetFriendsListListener {
	    public void onAldaTiaFBGetFriendsListCompletion(List<FriendsObj> list);
	}
}
