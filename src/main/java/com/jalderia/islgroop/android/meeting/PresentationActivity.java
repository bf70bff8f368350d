package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.jalderia.islgroop.android.R;

/**
 * Full-screen view of the meeting's presentation slide, hosting a PresentationFragment in
 * R.id.container.
 */
public class PresentationActivity extends AbstractSecondaryMeetingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_secondary_activity);
        setTitle(R.string.meeting_focus_screen__presentation);

        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the FragmentManager restores the fragment itself; adding it again
        // would stack a second copy.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, new PresentationFragment())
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
