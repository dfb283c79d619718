package com.mellelor.pos.lib;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Loads item images with Volley. An image name is fetched from the image server set under
 * "pref_image_server"; a full http(s) URL is fetched as it is. Each load calls back once, on the
 * main thread, with a Bitmap or an error; loads cancelled by tag call back no more.
 */
public final class ImageLoader {

    public static final String PREF_IMAGE_SERVER = "pref_image_server";

    private static RequestQueue queue;

    private ImageLoader() {
    }

    public interface ImageLoadListener extends Response.Listener<Object>, Response.ErrorListener {
    }

    public static void load(String tag, String url, ImageLoadListener listener) {
        load(tag, url, 0, 0, listener);
    }

    /** Width and height bound the decoded bitmap; 0 keeps the image's own size. */
    public static void load(String tag, String name, int maxWidth, int maxHeight, ImageLoadListener listener) {
        ImageRequest request = new ImageRequest(resolve(name), listener::onResponse, maxWidth, maxHeight,
                ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, listener);
        request.setTag(tag);
        getQueue().add(request);
    }

    public static void cancel(String tag) {
        if (queue != null) queue.cancelAll(tag);
    }

    private static String resolve(String name) {
        String text = name == null ? "" : name;
        if (text.startsWith("http://") || text.startsWith("https://")) return text;
        SharedPreferences prefs = LibApp.getPreferences();
        String base = prefs == null ? "" : prefs.getString(PREF_IMAGE_SERVER, "");
        if (base.endsWith("/") || text.startsWith("/")) return base + text;
        return base + "/" + text;
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) queue = Volley.newRequestQueue(LibApp.getAppContext());
        return queue;
    }
}
