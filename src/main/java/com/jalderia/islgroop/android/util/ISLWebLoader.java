package com.jalderia.islgroop.android.util;

import android.content.Context;

/**
 * Base of the loaders that call the web API of the meeting service.
 */
public abstract class ISLWebLoader<R extends WebLoaderResponse> extends WebLoader<R> {

    public ISLWebLoader(Context context) {
        super(context);
    }
}
