/*
 * Hosts the SDK friend picker fragment in a full-screen frame built in code and turns the Done
 * click into an activity result. The fragment is added on the first creation and found again by
 * its container id after recreation. Its listeners are attached on both paths, and onStart reloads
 * its data each time the activity becomes visible.
 */
package com.aldatia.niceplayfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;

import java.util.List;

/**
 * Activity that shows a friend picker and returns the id of the selected
 * friend as the "friendId" extra. Options are passed through
 * populateParameters: whose friend list to show (null for the logged in
 * user), whether multi select is allowed and whether to show the title bar.
 */

public class PickFriendsActivity extends FragmentActivity {

	FriendPickerFragment friendPickerFragment;

	/**
	 * Used both as the frame's view id in getBaseLayout and as the container id for adding and
	 * finding the fragment, so the two must stay equal.
	 */
	int friend_picker_fragment_int = 9999;

	public static void populateParameters(Intent intent, String userId,
			boolean multiSelect, boolean showTitleBar) {

		// FriendPickerFragment reads these extras from the arguments bundle it is given in
		// onCreate.
		intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId",
				userId);
		intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect",
				multiSelect);
		intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar",
				showTitleBar);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(getBaseLayout());

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment, so adding it
		// again would put a second picker in the frame.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			friendPickerFragment = new FriendPickerFragment(args);
			fm.beginTransaction().add(friend_picker_fragment_int, friendPickerFragment)
					.commit();
		} else {
			friendPickerFragment = (FriendPickerFragment) fm.findFragmentById(friend_picker_fragment_int);
		}

		// The listeners are set on both paths because a restored fragment is a new instance
		// without the old listener objects.
		friendPickerFragment
				.setOnErrorListener(new PickerFragment.OnErrorListener() {
					@Override
					public void onError(PickerFragment<?> fragment,
							FacebookException error) {
						PickFriendsActivity.this.onError(error);
					}
				});

		friendPickerFragment
				.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
					@Override
					public void onDoneButtonClicked(PickerFragment<?> fragment) {
						
						//判斷有沒有選擇朋友,有就傳friendId回去,沒有就不傳
						List<GraphUser> selection = friendPickerFragment
								.getSelection();
						// Only the first selected friend is returned. An empty selection returns
						// RESULT_CANCELED, which AldaTiaFB reports to the share listener as an
						// error.
						if (selection != null && selection.size() > 0) {
							GraphUser gUser = selection.get(0);
							Bundle b = new Bundle();
							b.putString("friendId", gUser.getId());
							Intent i = new Intent();
							i.putExtras(b);
							setResult(Activity.RESULT_OK, i);
						} else {
							setResult(Activity.RESULT_CANCELED);
						}
						finish();
					}
					
				});

	}


	private void onError(Exception error) {
		String text = String.format("Exception:%1$s", error.getMessage());
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	private LinearLayout getBaseLayout() {
		LinearLayout layout = new LinearLayout(this);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		FrameLayout frame = new FrameLayout(this);
		LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		frame.setLayoutParams(frameLayoutParams);
		frame.setId(friend_picker_fragment_int);
		layout.addView(frame);

		return layout;
	}


	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Passing true forces a reload. Failures are shown as a short toast, the same way
			// picker errors are.
			friendPickerFragment.loadData(true);
		} catch (Exception ex) {
			onError(ex);
		}
	}

}
