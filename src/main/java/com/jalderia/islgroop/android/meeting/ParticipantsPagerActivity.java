/*
 * Hosts the participant pager on a secondary meeting screen, starting on the page index passed in
 * the launching intent. The pager fragment is added only while the container is empty, so a
 * recreated activity keeps its restored fragment and that fragment's saved page. The home button
 * closes the screen.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.jalderia.islgroop.android.R;

public class ParticipantsPagerActivity extends AbstractSecondaryMeetingActivity {
	public static final String INTENT_PARAMETER_PATICIPANT_POSITION = "participant_position";

	ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_secondary_activity);

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.findFragmentById(R.id.container) == null) {
			
			int participantPosition
					= getIntent().getIntExtra(INTENT_PARAMETER_PATICIPANT_POSITION, 0);
			
			
			ParticipantsPagerFragment fragment = ParticipantsPagerFragment.newInstance(participantPosition);
			fragmentManager.beginTransaction()
					.add(R.id.container, fragment)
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
	}
}
