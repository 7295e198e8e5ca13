/*
 * Robolectric tests that drive AldaTiaFB's jobs through ExampleGameActivity against local servers.
 * GraphStandIn answers the Facebook SDK, ContentStandIn serves share content, and LoginStandIn
 * plays the player's part on login pages and web dialogs. Each test starts with no active session
 * and a freshly built activity. Jobs report into results, where null means success and an
 * exception means failure. The SDK answers on other threads, so every wait goes through await,
 * which idles the main looper until its condition holds.
 */
package com.aldatia.niceplayfb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ContentStandIn;
import standin.GraphStandIn;
import standin.LoginStandIn;

@RunWith(RobolectricTestRunner.class)
public class AldaTiaFBTest {

	private static final String OWN_POST = "{'Picture':'https://cdn.example/own.png','Name':'My score',"
			+ "'Caption':'Stage 3','Description':'I did it','Link':'http://play.example/own'}";
	private static final String FRIEND_POST = "{'Picture':'http://cdn.example/friend.png','Name':'Beat me',"
			+ "'Caption':'Stage 4','Description':'Your turn','Link':'http://play.example/friend'}";

	private GraphStandIn graph;
	private ContentStandIn content;
	private ActivityController<ExampleGameActivity> controller;
	private ExampleGameActivity game;
	private final List<Exception> results = new ArrayList<Exception>();

	@Before
	public void start() throws Exception {
		graph = new GraphStandIn("100");
		graph.friends.put("1", "Ann");
		graph.friends.put("2", "Bob");
		graph.invitableFriends.put("AVk9", "Cid");
		graph.invitableFriends.put("AVk8", "Dee");
		content = new ContentStandIn();
		content.contents.put("S1", "[" + OWN_POST + "," + FRIEND_POST + "]");
		// contentUrl is static, so every AsyncTaskForFB in this JVM now fetches from this test's
		// own new server.
		AsyncTaskForFB.contentUrl = content.url();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// The session is cleared before the activity is built, because the activity's onCreate
		// hands the lifecycle to AldaTiaFB. setup then runs create, start and resume.
		Session.setActiveSession(null);
		controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		game = controller.get();
	}

	@After
	public void stop() {
		// the SDK keeps its token cache in the first test's context: a player of the next test is new
		Session.getActiveSession().closeAndClearTokenInformation();
		graph.stop();
		content.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue(LoginStandIn.idleUntil(done));
	}

	/** Waits for a web dialog of this kind and returns its parameters. */
	private static Uri awaitDialog(String kind) throws InterruptedException {
		// Waits for both a dialog that is showing and its WebView having loaded an address
		// containing dialog/kind, e.g. dialog/feed for publishStory.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& LoginStandIn.loadedUrl().contains("dialog/" + kind));
		return Uri.parse(LoginStandIn.loadedUrl());
	}

	private void logIn() throws InterruptedException {
		Session.openActiveSession(game, true, null);
		LoginStandIn.login(game, graph, "T1", "public_profile");
		await(() -> Session.getActiveSession().isOpened());
	}

	@Test
	public void publishStoryLogsInAndPostsOwnWallContent() throws Exception {
		// No session is open yet, so the job first starts login, and the feed dialog appears only
		// after the login below succeeds.
		AldaTiaFB.publishStory(game, "S1", results::add);
		LoginStandIn.login(game, graph, "T1", "public_profile");
		Uri feed = awaitDialog("feed");
		assertEquals("My score", feed.getQueryParameter("name"));
		// The dialog carries the game's own icon address, not the content's https picture, and it
		// has no to, so the post goes to the player's own wall.
		assertEquals("http://www.game-site.example/images/icon/DX2.png", feed.getQueryParameter("picture"));
		assertNull(feed.getQueryParameter("to"));
		LoginStandIn.redirect("fbconnect://success?post_id=100_7");
		assertEquals(1, results.size());
		assertNull(results.get(0));

		// The session is now open, so the dialog opens without a login. A success redirect without
		// post_id reaches the callback as a FacebookException.
		AldaTiaFB.publishStory(game, "S1", results::add);
		awaitDialog("feed");
		LoginStandIn.redirect("fbconnect://success");
		assertTrue(results.get(1) instanceof FacebookException);
	}

	@Test
	public void inviteFriendsSendsRequestsWithMessage() throws Exception {
		AldaTiaFB.inviteFriends(game, results::add);
		LoginStandIn.login(game, graph, "T1", "public_profile");
		assertEquals("邀請好友", awaitDialog("apprequests").getQueryParameter("message"));
		// A redirect with a request id and an encoded to[0] recipient counts as success, while one
		// with neither, below, gives a FacebookException.
		LoginStandIn.redirect("fbconnect://success?request=55&to%5B0%5D=1");
		assertNull(results.get(0));

		AldaTiaFB.inviteFriends(game, results::add);
		awaitDialog("apprequests");
		LoginStandIn.redirect("fbconnect://success");
		assertTrue(results.get(1) instanceof FacebookException);
	}

	@Test
	public void shareLinkAsksFriendsPermissionPicksAFriendAndPostsToThem() throws Exception {
		AldaTiaFB.shareLink(game, "S1", results::add);
		// After the first login with public_profile only, shareLink asks for user_friends, which
		// starts a second LoginActivity. That one is answered with token T2, which grants both
		// permissions.
		LoginStandIn.login(game, graph, "T1", "public_profile");
		LoginStandIn.login(game, graph, "T2", "public_profile", "user_friends");
		await(() -> Session.getActiveSession().getPermissions().contains("user_friends"));
		pickFriend("2");
		Uri feed = awaitDialog("feed");
		assertEquals("Beat me", feed.getQueryParameter("name"));
		assertEquals("http://cdn.example/friend.png", feed.getQueryParameter("picture"));
		assertEquals("2", feed.getQueryParameter("to"));
		LoginStandIn.redirect("fbconnect://success?post_id=2_9");
		assertNull(results.get(0));

		AldaTiaFB.shareLink(game, "S1", results::add);
		// Pressing Done with nobody chosen cancels the picker. The callback then gets exactly a
		// FacebookException, not a subclass.
		pickFriend(null);
		assertEquals(FacebookException.class, results.get(1).getClass());
	}

	/** Runs the picker the game started, chooses friendId (none when null) and presses Done. */
	private void pickFriend(String friendId) throws InterruptedException {
		await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		PickFriendsActivity picker = Robolectric.buildActivity(PickFriendsActivity.class, started.intent).setup().get();
		ListView list = picker.findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
		// The count of 4 covers the two friends and two rows that are not GraphObjects, which the
		// loop skips. A null friendId matches no row, so nothing is chosen.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof GraphObject && ((GraphObject) item).getProperty("id").equals(friendId))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		}
		picker.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// Done with a friend chosen gives RESULT_OK and that friend's id as the friendId extra.
		// With none chosen, it gives RESULT_CANCELED and no friendId.
		assertEquals(friendId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(friendId, result == null ? null : result.getStringExtra("friendId"));
		shadowOf(game).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
	}

	@Test
	public void pickerShowsLoadingErrorAsToast() throws Exception {
		logIn();
		// A new GraphStandIn has granted no tokens, and https routing follows the newest server's
		// port. The picker's friends request is therefore refused, and the error must show as a
		// toast starting with Exception:.
		graph.stop();
		graph = new GraphStandIn("100");
		Intent intent = new Intent(game, PickFriendsActivity.class);
		PickFriendsActivity.populateParameters(intent, null, false, true);
		Robolectric.buildActivity(PickFriendsActivity.class, intent).setup();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exception:"));
	}

	@Test
	public void logoutClosesSessionAndClearsToken() throws Exception {
		Session.setActiveSession(null);
		AldaTiaFB.logoutFB(game);
		assertNull(ShadowToast.getLatestToast());

		logIn();
		AldaTiaFB.logoutFB(game);
		assertTrue(Session.getActiveSession().isClosed());
		// A new Session starts in the CREATED state instead of opening from the token cache, which
		// shows the cached token was cleared.
		assertEquals(SessionState.CREATED, new Session(game).getState());
		assertEquals("Log out Facebook", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsListsComeWholeOnceAndOnlyWhenLoggedIn() throws Exception {
		List<List<FriendsObj>> lists = new ArrayList<List<FriendsObj>>();
		AldaTiaFB.getFriendsList(lists::add, "A");
		AldaTiaFB.getfriend(lists::add);
		// Gives any request that was wrongly started 200 ms and a looper pass to show up. The
		// checks below then confirm that neither job called back or asked the server for friends.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lists.isEmpty());
		assertFalse(graph.requests.toString().contains("friends"));

		logIn();
		AldaTiaFB.getFriendsList(lists::add, "A");
		await(() -> lists.size() == 1);
		assertEquals("Bob", lists.get(0).get(1).getName());
		assertEquals("2", lists.get(0).get(1).getId());
		assertEquals("https://graph.facebook.com/2/picture", lists.get(0).get(1).getUrl());
		assertEquals(2, lists.get(0).size());
		// A second call yields a new list of the same two friends, not one grown to four.
		AldaTiaFB.getFriendsList(lists::add, "B");
		await(() -> lists.size() == 2);
		assertEquals(2, lists.get(1).size());
		AldaTiaFB.getfriend(lists::add);
		await(() -> lists.size() == 3);
		assertEquals("AVk9", lists.get(2).get(0).getId());
		assertEquals("Dee", lists.get(2).get(1).getName());
		assertEquals(2, lists.get(2).size());
	}

	@Test
	public void failedLoginDropsPendingActions() throws Exception {
		AldaTiaFB.publishStory(game, "S1", results::add);
		// A refused login leaves the session unopened and drops publishStory. After the next
		// successful login, only the requests dialog appears, and no job has reported any result.
		LoginStandIn.login(game, graph, null);
		assertFalse(Session.getActiveSession().isOpened());

		AldaTiaFB.inviteFriends(game, results::add);
		LoginStandIn.login(game, graph, "T1", "public_profile");
		awaitDialog("apprequests");
		assertTrue(results.isEmpty());
	}

	@Test
	public void returningPlayerSessionOpensFromCacheWhenGameResumes() throws Exception {
		logIn();
		// With the activity destroyed and no active session, the new activity's onCreate must
		// reopen the session from the token cache without any login UI.
		controller.pause().stop().destroy();
		Session.setActiveSession(null);
		Robolectric.buildActivity(ExampleGameActivity.class).setup();
		await(() -> Session.getActiveSession().isOpened());
	}

	@Test
	public void contentFetchFailuresReachNoListener() throws Exception {
		// NONE gets a 404 from ContentStandIn, and OBJ gets a JSON object instead of an array.
		// Both end as null, so the listener is never called.
		content.contents.put("OBJ", OWN_POST);
		for (String code : new String[] { "NONE", "OBJ" }) {
			List<JSONArray> got = new ArrayList<JSONArray>();
			AsyncTaskForFB task = new AsyncTaskForFB(game, code, got::add);
			task.fireInTheHole();
			// AsyncTask sets FINISHED only after onPostExecute has run, so got is final by this
			// point.
			await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
			assertTrue(got.isEmpty());
		}
	}

	@Test
	public void bundleTakesElementByTargetAndNeedsEveryKey() throws Exception {
		JSONArray both = new JSONArray("[" + OWN_POST + "," + FRIEND_POST + "]");
		// true picks element 0 with no to, and false picks element 1 with to set from the friend
		// id. Keys arrive lower-cased, as with Name becoming name.
		assertEquals("My score", AldaTiaFB.generateFacebookBundle(both, true, "2").getString("name"));
		assertNull(AldaTiaFB.generateFacebookBundle(both, true, "2").getString("to"));
		assertEquals("Beat me", AldaTiaFB.generateFacebookBundle(both, false, "2").getString("name"));
		assertEquals("2", AldaTiaFB.generateFacebookBundle(both, false, "2").getString("to"));
		JSONObject single = new JSONObject(FRIEND_POST);
		assertEquals("http://play.example/friend", AldaTiaFB.generateFacebookBundle(single, true, null).getString("link"));
		// An array without element 1 gives null for a friend post, and so does a post lacking
		// Caption.
		assertNull(AldaTiaFB.generateFacebookBundle(new JSONArray("[" + OWN_POST + "]"), false, "2"));
		single.remove("Caption");
		assertNull(AldaTiaFB.generateFacebookBundle(single, true, null));
	}
}
