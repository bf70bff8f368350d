/*
 * The adapter holds two maps keyed by item id: fragments now in the pager and saved states of
 * pages that were taken down. In each update the ViewPager calls startUpdate, then instantiateItem
 * and destroyItem, which queue adds and removes on one shared transaction, then setPrimaryItem,
 * and finally finishUpdate, which commits that transaction. saveState and restoreState carry both
 * maps through a Bundle.
 */
package com.jalderia.islgroop.android.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Pager adapter of framework Fragments that keeps only the pages near the current one and saves the
 * state of the others. Pages and their saved state are keyed by getItemId, not by position, so a
 * page keeps its own fragment and state when items are inserted, removed or reordered.
 */
public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {
    /**
     * Each live fragment is saved under "f" plus its id, which restoreState parses back into the
     * id.
     */
    private static final String STATE_IDS = "ids", STATE_STATES = "states", FRAGMENT_KEY_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    /**
     * Shared by all instantiateItem and destroyItem calls of one update; committed and cleared in
     * finishUpdate.
     */
    private FragmentTransaction mCurTransaction;
    private final HashMap<Long, Fragment> mFragments = new HashMap<>();
    private final HashMap<Long, Fragment.SavedState> mSavedState = new HashMap<>();
    /**
     * The only page with its menu and user-visible hint turned on.
     */
    private Fragment mCurrentPrimaryItem;

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * A new fragment for the item at position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Stable id of the item at position; the default is the position itself.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its view id, so a container without an id cannot
        // host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment existing = mFragments.get(id);
        // A fragment already held for this id, for example one restored by restoreState, is
        // returned without a new transaction.
        if (existing != null) {
            return existing;
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        Fragment.SavedState state = mSavedState.get(id);
        // setInitialSavedState has to be called before the fragment is added, so the recreated
        // page restores its views and arguments.
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden; setPrimaryItem turns on the current page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The position may be stale after a data change, so the id is found from the fragment.
        Long id = idOf(fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // A fragment not found in mFragments is still removed from the manager, but no state is
        // saved or dropped for it.
        if (id != null) {
            mFragments.remove(id);
            // An item that is gone needs no saved state; one that is only off screen keeps it.
            if (getItemPosition(fragment) == POSITION_NONE) {
                mSavedState.remove(id);
            } else if (fragment.isAdded()) {
                // Only an added fragment has state the manager can save.
                Fragment.SavedState state = mFragmentManager.saveFragmentInstanceState(fragment);
                if (state != null) {
                    mSavedState.put(id, state);
                }
            }
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Setting the same fragment again changes nothing; switching hides the old page before
        // showing the new one.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing now attaches and detaches the fragments before the pager goes on;
            // allowing state loss keeps an update after onSaveInstanceState from throwing.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Both arrays are filled in one pass, so ids[i] and states[i] belong together.
        long[] ids = new long[mSavedState.size()];
        Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
        int i = 0;
        for (Map.Entry<Long, Fragment.SavedState> entry : mSavedState.entrySet()) {
            ids[i] = entry.getKey();
            states[i] = entry.getValue();
            i++;
        }
        state.putLongArray(STATE_IDS, ids);
        state.putParcelableArray(STATE_STATES, states);
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            Fragment fragment = entry.getValue();
            // putFragment needs the fragment to be in the manager, so fragments that are not added
            // are skipped.
            if (fragment.isAdded()) {
                mFragmentManager.putFragment(state, FRAGMENT_KEY_PREFIX + entry.getKey(), fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        // Restored state replaces the current maps rather than being merged into them.
        mSavedState.clear();
        mFragments.clear();
        long[] ids = bundle.getLongArray(STATE_IDS);
        Parcelable[] states = bundle.getParcelableArray(STATE_STATES);
        if (ids != null && states != null) {
            for (int i = 0; i < ids.length; i++) {
                // For example ids[2] = 42 with states[2] puts that state under id 42.
                mSavedState.put(ids[i], (Fragment.SavedState) states[i]);
            }
        }
        for (String key : bundle.keySet()) {
            // The key "f42" gives the id 42.
            if (key.startsWith(FRAGMENT_KEY_PREFIX)) {
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    fragment.setMenuVisibility(false);
                    mFragments.put(Long.parseLong(key.substring(FRAGMENT_KEY_PREFIX.length())), fragment);
                }
            }
        }
    }

    private Long idOf(Fragment fragment) {
        // Linear search by identity over the live fragments; null when the fragment is not held.
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                return entry.getKey();
            }
        }
        return null;
    }
}
