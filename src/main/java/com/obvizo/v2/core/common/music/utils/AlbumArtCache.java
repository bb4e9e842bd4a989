/*
 * Keeps decoded album art in a process-wide map keyed by URL, and nothing is ever removed from it.
 * fetch starts a new thread per call, which reads and decodes the image, stores it and posts the
 * callback to the main looper. getBigImage only reads the map and never fetches.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Album art by its URL: fetch reads it off the main thread, and getBigImage then answers it.
 */
public class AlbumArtCache {

    private static final String TAG = "AlbumArtCache";

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mBigImages.get(artUrl);
    }

    /**
     * Reads the image at artUrl, caches it and runs onFetched on the main thread. An image that
     * can't be read is not cached and onFetched does not run.
     */
    public void fetch(String artUrl, Runnable onFetched) {
        // The handler is tied to the main looper, so fetch can be called from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Two fetches of one URL each read it, and the later put replaces the earlier bitmap.
            try (InputStream in = new URL(artUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image. Such a fetch then caches
                // nothing, runs no callback and logs nothing.
                if (bitmap != null) {
                    mBigImages.put(artUrl, bitmap);
                    mainHandler.post(onFetched);
                }
            } catch (IOException e) {
                Log.w(TAG, "Album art can't be read: " + artUrl, e);
            }
        }).start();
    }
}
