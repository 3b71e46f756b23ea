/*
 * Volley ImageLoader built over the SDK's request queue and bitmap cache; it adds no behaviour of
 * its own.
 */
package com.jalverex.sdk.internal.image;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The SDK's image loader: Volley's ImageLoader over the SDK request queue and bitmap cache.
 */
public class JalverexImageLoader extends ImageLoader {

    public JalverexImageLoader(RequestQueue queue, ImageLoader.ImageCache imageCache) {
        super(queue, imageCache);
    }
}
