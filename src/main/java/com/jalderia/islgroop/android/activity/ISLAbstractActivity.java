/*
 * Base activity that translates its own title, options menu item titles and any TranslatedView in
 * its content, and retranslates them whenever the language changes. onCreate registers it as a
 * language listener and onDestroy unregisters it. onStart and onStop report to AppState. The
 * untranslated title and a one-shot menu flag let each pass translate from source text rather than
 * from text that was already translated.
 */
package com.jalderia.islgroop.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.app.AppState;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class ISLAbstractActivity extends Activity implements Translations.LanguageChangedListener {

    @Override
    public void setTitle(CharSequence title) {
        // The untranslated title is kept so onLanuguageChanged can translate it again from the
        // source text instead of from an already translated string.
        mOriginalTitle = title;
        super.setTitle(Translations.t(title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.app.initialize(this);
        // getTitle here returns the title the activity was created with; passing it back through
        // setTitle stores it as mOriginalTitle and shows its translation.
        CharSequence title = getTitle();
        if (title != null) {
            setTitle(title);
        }
        Translations.update(this);
        Translations.addLanguageChangeListener(this);
    }

    @Override
    protected void onStart() {
        // AppState hears of a start before super.onStart runs, and of a stop only after
        // super.onStop has run.
        AppState.instance().onActivityStarted();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.instance().onActivityStopped();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops language changes from reaching an activity that has been destroyed.
        Translations.removeLanguageChangeListener(this);
    }

    private CharSequence mOriginalTitle;

    @Override
    public void onLanuguageChanged() {
        setTitle(mOriginalTitle);
        notifyViewsOfLanguageChange(findViewById(android.R.id.content));
        // Invalidating the menu makes it be rebuilt, which sets optionsMenuJustCreated again, so
        // the item titles are translated for the new language.
        invalidateOptionsMenu();
    }

    /**
     * Recursion stops at a TranslatedView, so the children of such a view are not visited; that
     * view handles its own content.
     */
    private void notifyViewsOfLanguageChange(View view) {
        if (view instanceof TranslatedView) {
            ((TranslatedView) view).onLanguageChanged();
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                notifyViewsOfLanguageChange(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Set when the menu is created and cleared on the first prepare after it, so titles are
     * translated once per created menu; a later prepare would otherwise pass already translated
     * text to Translations.t.
     */
    private boolean optionsMenuJustCreated;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuJustCreated = true;
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (optionsMenuJustCreated) {
            optionsMenuJustCreated = false;
            int n = menu.size();
            for (int i = 0; i < n; i++) {
                MenuItem item = menu.getItem(i);
                item.setTitle(Translations.t(item.getTitle()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
