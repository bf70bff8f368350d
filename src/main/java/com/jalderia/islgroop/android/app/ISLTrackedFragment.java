/*
 * Abstract base for fragments that can tell whether they are hosted in a TabsAndSwipeActivity.
 */
package com.jalderia.islgroop.android.app;

import android.app.Activity;
import android.app.Fragment;

import com.jalderia.islgroop.android.activity.TabsAndSwipeActivity;

public abstract class ISLTrackedFragment extends Fragment
{
    private boolean isInTab()
    {
        Activity activity = getActivity();
        // A fragment that is not attached to an activity counts as in a tab.
        return activity == null || activity instanceof TabsAndSwipeActivity;
    }
}
