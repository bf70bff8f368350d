/*
 * Base meeting activity that shows a list of Fragment pages both as action bar tabs and as pages
 * of a ViewPager. A subclass calls setContentView with a layout holding R.id.pager, which creates
 * the TabsAdapter, and then uses addTab, showTabs, hideTabs and the subtitle and badge setters.
 * TabsAdapter keeps one list of TabInfo, and both the action bar tabs and the pager pages are
 * built from it in the same order. Selecting a tab moves the pager and swiping selects the tab,
 * with mSettingUpTabs muting both while showTabs rebuilds the tabs. The tab list and current tab
 * are saved and restored through the pager's state Bundle.
 */
package com.jalderia.islgroop.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.meeting.AbstractMeetingActivity;
import com.jalderia.islgroop.android.translations.Translations;

import java.util.ArrayList;

public abstract class TabsAndSwipeActivity extends AbstractMeetingActivity {

    private static final String LOG_TAG = "ISLGroop/TabsAndSwipeActivity";

    /**
     * Turns on matching of pages to TabInfo in getItemPosition and the alternate first selection
     * in showTabs.
     */
    private static Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android
            = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");

    /**
     * Turns on tabs built from the tab_with_badge layout, whose text sits in tab_text and whose
     * badge image is tab_icon, instead of plain text tabs.
     */
    private static Flag flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android
            = new Flag("2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android");

    /**
     * Precondition: setContentView must have run first, since that is where mTabsAdapter and
     * mViewPager are created.
     */
    protected void addTab(int titleResId, Class<? extends Fragment> clss, Bundle args) {
        mTabsAdapter.addTab(titleResId, clss, args);
    }

    protected void showTabs() {
        mTabsAdapter.showTabs();
        mViewPager.setVisibility(View.VISIBLE);
    }

    protected void hideTabs() {
        mTabsAdapter.hideTabs();
        mViewPager.setVisibility(View.GONE);
    }

    protected void removeAllTabs() {
        mTabsAdapter.removeAllTabs();
    }

    protected void setCurrentTab(int index) {
        // The index is also stored in the adapter, so a later showTabs opens on this tab even
        // while tabs are hidden and the pager has no pages.
        mViewPager.setCurrentItem(index, false);
        mTabsAdapter.currentTab = index;
    }

    protected int getCurrentTab() {
        return mTabsAdapter.currentTab;
    }

    /**
     * A title resource id works as the tab's id; the first tab with that id is used and an unknown
     * id is ignored.
     */
    protected void setCurrentTabById(int titleResId) {
        int pos = mTabsAdapter.findTabPositionById(titleResId);
        if (pos >= 0) {
            setCurrentTab(pos);
        }
    }

    public void setTabSubtitle(int position, final String subtitle) {
        // Posted to the main handler so it may be called from any thread; the tab change itself
        // runs later on the main thread.
        App.app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mTabsAdapter.setSubtitle(position, subtitle);
            }
        });
    }

    public void setTabSubtitleById(int titleResId, String subtitle) {
        int pos = mTabsAdapter.findTabPositionById(titleResId);
        if (pos >= 0) {
            setTabSubtitle(pos, subtitle);
        }
    }

    public void setTabBadgeShownById(int titleResId, boolean shown) {
        final int pos = mTabsAdapter.findTabPositionById(titleResId);
        if (pos >= 0) {
            // The position is looked up on the calling thread and applied later on the main
            // thread.
            App.app.mainHandler.post(() -> mTabsAdapter.showBadge(pos, shown));
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The layout must hold a ViewPager with id R.id.pager; the adapter attaches itself to it
        // in its constructor.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    @Override
    public void onLanuguageChanged() {
        super.onLanuguageChanged();
        // Tab texts come from getFullTitle, which calls Translations.t, so they are rebuilt after
        // the base class has retranslated the title and views.
        mTabsAdapter.refreshTitles();
    }

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    /**
     * Keeps the action bar tabs and the pages of a ViewPager in sync: selecting
     * a tab switches the page and swiping to a page selects its tab.
     */
    public static class TabsAdapter extends FragmentStatePagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private final Activity activity;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();
        /**
         * -1 means no tab chosen yet; showTabs then falls back to the first tab.
         */
        private int currentTab = -1;
        private boolean tabsShown;
        /**
         * Read and written under synchronized(this); true while showTabs rebuilds the tabs, so
         * onPageSelected and onTabSelected leave the pager and currentTab alone.
         */
        private boolean mSettingUpTabs;

        public TabsAdapter(Activity activity, ViewPager pager) {
            super(activity.getFragmentManager());
            this.activity = activity;
            mActionBar = activity.getActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle bundle = (Bundle) state;
                // Tabs are put back in the list before the superclass state, so the restored
                // fragments line up with the list. With tabs hidden, addTab only fills the list
                // and showTabs builds the action bar tabs later.
                currentTab = bundle.getInt("current_tab");
                Parcelable[] tabs = bundle.getParcelableArray("tabs");
                for (int i = 0; i < tabs.length; i++) {
                    addTab(TabInfo.fromBundle((Bundle) tabs[i]));
                }
                super.restoreState(bundle.getParcelable("super_state"), loader);
                if (!mTabs.isEmpty()) {
                    notifyDataSetChanged();
                }
            } else {
                super.restoreState(null, loader);
            }
        }

        @Override
        public Parcelable saveState() {
            // Layout of the saved Bundle: "super_state", "current_tab" and a "tabs" array of
            // TabInfo bundles, the same keys restoreState reads.
            Parcelable superState = super.saveState();
            Bundle bundle = new Bundle();
            bundle.putParcelable("super_state", superState);
            bundle.putInt("current_tab", currentTab);
            Parcelable[] tabs = new Parcelable[mTabs.size()];
            for (int i = 0; i < mTabs.size(); i++) {
                tabs[i] = mTabs.get(i).toBundle();
            }
            bundle.putParcelableArray("tabs", tabs);
            return bundle;
        }

        private void addTab(int titleResId, Class<? extends Fragment> clss, Bundle args) {
            TabInfo info = new TabInfo(titleResId, null, clss, args);
            addTab(info);
            // Tells the pager to recount and recheck its pages after the list has changed.
            notifyDataSetChanged();
        }

        private void addTab(TabInfo info) {
            // TabInfo equality covers title id, Fragment class name and args, so adding the same
            // tab twice is a no-op whatever its subtitle or badge.
            if (mTabs.contains(info)) {
                return;
            }
            mTabs.add(info);

            // While tabs are hidden only the list grows; while shown, the new action bar tab is
            // appended at the end, keeping the same order as mTabs.
            if (tabsShown) {
                ActionBar.Tab tab;
                if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                    tab = mActionBar.newTab()
                            .setCustomView(R.layout.tab_with_badge);
                    setTabText(tab, info.getFullTitle());
                } else {
                    tab = mActionBar.newTab()
                            .setText(info.getFullTitle());
                }
                tab.setTag(info);
                tab.setTabListener(this);
                mActionBar.addTab(tab);
            }
        }

        @Override
        public int getCount() {
            // Zero pages while tabs are hidden, so the pager stays empty even if the list has
            // tabs.
            return tabsShown ? mTabs.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // A new Fragment is made from the stored class name and args each time the pager asks
            // for one.
            return Fragment.instantiate(App.app, info.clss.getName(), info.args);
        }

        /*--------------------- For implementation of breakout room UI ------*/
        @Override
        public int getItemPosition(Object object) {
            if (!flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                return super.getItemPosition(object);
            }
            // With the flag on, pages whose TabInfo is no longer in mTabs are reported as gone, so
            // the pager drops them; all others keep their position. A page is matched to a TabInfo
            // by the Fragment class and args that getItem made it from.
            Fragment fragment = (Fragment) object;
            for (TabInfo info : mTabs) {
                // The probe takes info's own titleResId, so in effect only the Fragment class and
                // args decide the match. Example: after removeAllTabs and re-adding tabs with
                // other args, old pages match nothing and are dropped.
                if (info.equals(new TabInfo(info.titleResId, null, fragment.getClass(), fragment.getArguments()))) {
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }
        /*-------------------------------------------------------------------*/

        private void removeAllTabs() {
            // The remembered current tab is also cleared, so the next showTabs() starts at the
            // first tab unless setCurrentTab() is called before.
            tabsShown = false;
            currentTab = -1;
            mTabs.clear();
            mActionBar.removeAllTabs();
            notifyDataSetChanged();
        }

        private void hideTabs() {
            if (tabsShown) {
                tabsShown = false;
                // The pager's page is remembered so the next showTabs opens on it.
                currentTab = mViewPager.getCurrentItem();
                mActionBar.removeAllTabs();
                notifyDataSetChanged();
            }
        }

        private void showTabs() {
            if (!tabsShown) {
                tabsShown = true;
                // If currentTab is -1 or out of range, the first tab becomes current. Without tabs
                // only tabsShown is set; later addTab calls add them directly.
                if (!mTabs.isEmpty() && (currentTab < 0 || currentTab >= mTabs.size())) {
                    currentTab = 0;
                }
                if (currentTab > -1 && currentTab < mTabs.size()) {
                    synchronized (this) {
                        mSettingUpTabs = true;
                    }
                    // The current tab is added first, so it is the one the action bar selects on
                    // its own. The rest are then inserted before or after it by index. Example
                    // with tabs A, B, C and currentTab 2: [C], then A at 0 gives [A, C], then B at
                    // 1 gives [A, B, C].
                    TabInfo currentTabInfo = mTabs.get(currentTab);
                    final ActionBar.Tab currentTabAction;
                    if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                        currentTabAction = mActionBar.newTab()
                                .setCustomView(R.layout.tab_with_badge);
                        setTabText(currentTabAction, currentTabInfo.getFullTitle());
                    } else {
                        currentTabAction = mActionBar.newTab()
                                .setText(currentTabInfo.getFullTitle());
                    }
                    currentTabAction.setTag(currentTabInfo);
                    currentTabAction.setTabListener(this);
                    mActionBar.addTab(currentTabAction);

                    int i = 0;
                    for (TabInfo info : mTabs) {
                        if (i == currentTab) {
                            i++;
                            continue;
                        }

                        final ActionBar.Tab tab;
                        if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                            tab = mActionBar.newTab()
                                    .setCustomView(R.layout.tab_with_badge);
                            setTabText(tab, info.getFullTitle());
                        } else {
                            tab = mActionBar.newTab()
                                    .setText(info.getFullTitle());
                        }
                        tab.setTag(info);
                        tab.setTabListener(this);
                        mActionBar.addTab(tab, i);
                        i++;
                    }
                    notifyDataSetChanged();
                    // Selection is moved to another tab while setup is muted, then back to
                    // currentTab after it, so that the last call is a real change and
                    // onTabSelected moves the pager. Example with the flag on, currentTab 0 and 3
                    // tabs: item 1 is chosen while muted, then item 0 afterwards.
                    if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                        mActionBar.setSelectedNavigationItem(
                                currentTab == 0 && mTabs.size() > 1 ? 1 : 0
                        );
                    } else {
                        mActionBar.setSelectedNavigationItem(0);
                    }
                    synchronized (this) {
                        mSettingUpTabs = false;
                    }
                    mActionBar.setSelectedNavigationItem(currentTab);
                }
            }
        }

        /**
         * Any failure, such as a tab with no custom view or no tab_text, is swallowed and the text
         * is simply not set.
         */
        private void setTabText(ActionBar.Tab tab, String text) {
            View customView = tab.getCustomView();
            try {
                ((TextView) customView.findViewById(R.id.tab_text))
                        .setText(text);
            } catch (Exception ignored) {}
        }

        private void setSubtitle(int position, String subtitle) {
            // Bounded by the action bar's tab count, so while tabs are hidden (no action bar tabs)
            // the call is dropped and the subtitle is not stored either.
            if (position >= mActionBar.getTabCount()) {
                return;
            }

            TabInfo info = mTabs.get(position);
            info.subtitle = subtitle;
            if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                setTabText(mActionBar.getTabAt(position), info.getFullTitle());
            } else {
                mActionBar.getTabAt(position).setText(info.getFullTitle());
            }
        }

        private void showBadge(int position, boolean shown) {
            if (position >= mActionBar.getTabCount()) {
                return;
            }

            // The badge state is kept in TabInfo so refreshTitles can show it again; plain text
            // tabs have no custom view and skip the icon.
            mTabs.get(position).showBadge = shown;
            final View customView = mActionBar.getTabAt(position).getCustomView();
            if (customView == null) {
                return;
            }
            final View imageView = customView
                    .findViewById(R.id.tab_icon);
            imageView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }

        private void refreshTitles() {
            int count = mActionBar.getTabCount();
            // Relies on action bar tab i matching mTabs entry i, which addTab and showTabs keep.
            for (int i = 0; i < count; i++) {
                if (flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled()) {
                    View customView = mActionBar.getTabAt(i).getCustomView();
                    if (customView != null) {
                        ((TextView) customView.findViewById(R.id.tab_text))
                                .setText(mTabs.get(i).getFullTitle());
                        final View imageView = customView.findViewById(R.id.tab_icon);
                        imageView.setVisibility(mTabs.get(i).showBadge() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    mActionBar.getTabAt(i).setText(mTabs.get(i).getFullTitle());
                }

            }
        }

        /**
         * Returns -1 when no tab has this id; every caller checks for pos >= 0.
         */
        private int findTabPositionById(int titleResId) {
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i).titleResId == titleResId) {
                    return i;
                }
            }
            return -1;
        }

        static final class TabInfo {
            private final int titleResId;
            private String subtitle;
            private final Class<? extends Fragment> clss;
            private final Bundle args;
            private boolean showBadge;

            TabInfo(int titleResId, String subtitle, Class<? extends Fragment> clss, Bundle args) {
                this.titleResId = titleResId;
                this.subtitle = subtitle;
                this.clss = clss;
                this.args = args;
            }

            /**
             * Example: a title translating to "Chat" with subtitle "3" gives "Chat (3)"; a null or
             * empty subtitle leaves just "Chat".
             */
            private String getFullTitle() {
                String title = Translations.t(titleResId);
                if (!TextUtils.isEmpty(subtitle)) {
                    title += " (" + subtitle + ")";
                }
                return title;
            }

            private boolean showBadge() {
                return showBadge;
            }

            /**
             * Reverse of toBundle; if the stored class name can't be loaded, this is logged and
             * null is returned.
             */
            public static TabInfo fromBundle(Bundle bundle) {
                Class<?> clss;
                try {
                    clss = Class.forName(bundle.getString("clss"));
                } catch (ClassNotFoundException e) {
                    Log.wtf(LOG_TAG, "Unknown class of tab's Fragment", e);
                    return null;
                }
                return new TabInfo(bundle.getInt("title"),
                        bundle.getString("subtitle"),
                        (Class<? extends Fragment>) clss,
                        bundle.getBundle("args"));
            }

            private Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putInt("title", titleResId);
                bundle.putString("subtitle", subtitle);
                bundle.putString("clss", clss.getName());
                bundle.putBundle("args", args);
                return bundle;
            }

            @Override
            public boolean equals(Object obj) {
                // The args Bundles are compared by their toString text; two null args count as
                // equal, but one null and one not do not.
                TabInfo info = (TabInfo) obj;
                return this.titleResId == info.titleResId
                        && this.clss.getName().equals(info.clss.getName())
                        && (this.args == info.args || this.args != null && info.args != null
                                && this.args.toString().equals(info.args.toString()));
            }

            @Override
            public int hashCode() {
                return ((titleResId * 37) + clss.hashCode()) * 37 +args.hashCode();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Page changes caused while showTabs is rebuilding the tabs are ignored.
            synchronized (this) {
                if (mSettingUpTabs) {
                    return;
                }
            }

            // A swipe selects the matching tab, records it as current and hides the soft keyboard.
            mActionBar.setSelectedNavigationItem(position);
            currentTab = position;
            Helpers.hideSoftKeyboard(mViewPager);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            // The tag is the TabInfo set when the tab was built; indexOf matches it with
            // TabInfo.equals.
            int position = mTabs.indexOf(tag);
            if (position <= -1) {
                return;
            }

            // The search starts at the parent of the content view, so it looks at views outside
            // the app's content, such as a navigation Spinner that stands in for the tabs; it runs
            // even during setup.
            findAndUpdateNavigationSpinner(
                    ((Activity) mViewPager.getContext()).findViewById(android.R.id.content).getParent(),
                    position);

            synchronized (this) {
                if (mSettingUpTabs) {
                    return;
                }
            }

            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        private boolean findAndUpdateNavigationSpinner(Object view, int position) {
            if (view instanceof Spinner) {
                ((Spinner) view).setSelection(position);
                return true;
            }

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // The content subtree is skipped, so Spinners inside the app's own pages are never
                // changed.
                if (viewGroup.getId() == android.R.id.content) {
                    return false;
                }

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    if (findAndUpdateNavigationSpinner(child, position)) {
                        return true;
                    }
                }
            }

            return false;
        }

    }

}
