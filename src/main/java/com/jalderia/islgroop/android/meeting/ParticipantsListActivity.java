package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalderia.islgroop.android.R;

/**
 * List of the meeting participants, hosting a ParticipantsListFragment in R.id.container.
 */
public class ParticipantsListActivity extends AbstractSecondaryMeetingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_secondary_activity);
        setTitle(R.string.participants_list_screen__participants);

        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the FragmentManager restores the fragment itself; adding it again
        // would stack a second copy.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, new ParticipantsListFragment())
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
