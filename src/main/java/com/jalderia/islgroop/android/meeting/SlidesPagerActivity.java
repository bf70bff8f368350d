/*
 * Hosts the full-screen slides pager in a secondary meeting activity. On first creation it adds a
 * SlidesPagerFragment for the intent's slide position, or 0 by default; after recreation the
 * fragment restored by the FragmentManager is kept. With the flag on, a new intent becomes the
 * activity's intent and replaces the fragment with one at position 0. In a classroom, any change
 * to whether breakout rooms are active closes the activity.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

public class SlidesPagerActivity extends AbstractSecondaryMeetingActivity {
	public static final String INTENT_PARAMETER_SLIDE_POSITION = "slide_position";
	public static final int RESULT_CODE_OPEN_PRESENTATION = 4242;

	ViewPager viewPager;
	private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_secondary_activity);
		FragmentManager fm =  getFragmentManager();
		// A non-null result means the fragment was restored from saved state, so adding another
		// would stack two pagers.
		if (fm.findFragmentById(R.id.container) == null){
			int slidePagerDefaultPositionToOpen = this.getIntent().getIntExtra(SlidesPagerActivity.INTENT_PARAMETER_SLIDE_POSITION, 0);
			fm.beginTransaction()
			.add(R.id.container, SlidesPagerFragment.newInstance(slidePagerDefaultPositionToOpen))
			.commit();
		}
		if (this.flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled() && SessionManager.sm.isClassroom())
			BreakoutRoomManager.getInstance().breakoutRoomsActiveChanged.addListener(breakoutRoomsActiveChanged);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (this.flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
			// The intent is set before the replace because SlidesPagerAdapter reads the
			// single-slide and slide-id extras from activity.getIntent().
			this.setIntent(intent);
			FragmentManager fragmentManager =  getFragmentManager();
			fragmentManager.beginTransaction()
				.replace(R.id.container, SlidesPagerFragment.newInstance(0))
				.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	};
	
	@Override
	protected void onDestroy() {
		// Uses the same condition as onCreate, so it removes the listener that onCreate
		// registered.
		if (this.flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled() && SessionManager.sm.isClassroom())
			BreakoutRoomManager.getInstance().breakoutRoomsActiveChanged.removeListener(breakoutRoomsActiveChanged);
		super.onDestroy();
	}
	
	private final ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged = new ValueSignalSingle.SignalListener<Boolean>() {
		@Override
		public void onValueChanged(Boolean active) {
			// Finishes on either value, true or false.
			finish();
		}
	};
}
