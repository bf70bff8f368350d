package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

/**
 * Text field with a small label above it. The children are made here: a TranslatedEditText with
 * id edit_text and a TextView with id placeholder. android:hint and android:inputType given to
 * this view in a layout go to the field. The hint is shown translated, both in the field and in
 * the label, and is translated again when the language changes.
 */
public class ISLTextView extends FrameLayout implements TranslatedView {
    private static final int LABEL_TEXT_SP = 12;
    private static final int LABEL_HEIGHT_DP = 16;
    private static final String STATE_SUPER = "super", STATE_CHILDREN = "children";

    private TranslatedEditText mEditText;
    private TextView mPlaceholder;
    private CharSequence mOriginalHint;

    public ISLTextView(Context context) {
        super(context);
        init(context, null);
    }

    public ISLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mEditText = new TranslatedEditText(context);
        mEditText.setId(R.id.edit_text);
        LayoutParams fieldParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = Helpers.dpsToPixels(LABEL_HEIGHT_DP);
        addView(mEditText, fieldParams);

        mPlaceholder = new TextView(context);
        mPlaceholder.setId(R.id.placeholder);
        mPlaceholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SP);
        mPlaceholder.setSingleLine(true);
        addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Framework attributes, listed in ascending id order as obtainStyledAttributes needs.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.hint, android.R.attr.inputType});
            CharSequence hint = a.getText(0);
            int inputType = a.getInt(1, -1);
            a.recycle();
            if (inputType != -1) {
                mEditText.setInputType(inputType);
            }
            if (hint != null) {
                setHint(hint);
            }
        }
    }

    /**
     * Sets the hint of the field and the text of the label.
     */
    public void setHint(CharSequence hint) {
        mOriginalHint = hint;
        CharSequence shown = Translations.t(hint);
        // An untranslated hint keeps its spans (hints from html arrive as Spanned).
        if (shown != null && shown.toString().equals(hint.toString())) {
            shown = hint;
        }
        mEditText.setHint(shown);
        mPlaceholder.setText(shown);
    }

    @Override
    public void onLanguageChanged() {
        // Stands in for the field's own onLanguageChanged, which would reset the hint to the one
        // it was built with (none).
        setHint(mOriginalHint);
    }

    /**
     * The children's ids repeat in every ISLTextView, so their state is kept inside this view's
     * own state instead of in the window's id-keyed state, where two fields would overwrite each
     * other.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        SparseArray<Parcelable> children = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(children);
        }
        state.putSparseParcelableArray(STATE_CHILDREN, children);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(getClass().getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
        SparseArray<Parcelable> children = bundle.getSparseParcelableArray(STATE_CHILDREN);
        if (children != null) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).restoreHierarchyState(children);
            }
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
