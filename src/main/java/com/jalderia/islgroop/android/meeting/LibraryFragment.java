/*
 * Shows the library page from a layout and, once the activity exists, places a SlidesFragment in
 * its container, tagged so it can be found again.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;

public class LibraryFragment extends ISLTrackedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.library, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        String slidesTag = "slides";

        // Child fragments are restored after re-creation, so checking the tag first stops a second
        // SlidesFragment being stacked on the restored one.
        if (fm.findFragmentByTag(slidesTag) == null) {
            fm.beginTransaction().add(R.id.library_container, new SlidesFragment(), slidesTag).commit();
        }
    }
}
