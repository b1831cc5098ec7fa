package com.opera.max.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ToastUtils {
    /**
     * One toast per tag, held weakly so released toasts can be collected; cleared entries are
     * purged on each show.
     */
    private static final Map<String, WeakReference<Toast>>
            toastCache = new HashMap<String, WeakReference<Toast>>();

    @SuppressLint("ShowToast")
    public static void showToast(Context context, String tag, String message, int duration) {
        IterableUtils.purgeCleared(toastCache);

        WeakReference<Toast> toastRef = toastCache.get(tag);
        Toast toast = toastRef != null ? toastRef.get() : null;
        // A toast that is still alive is reused by updating its text, so repeated calls with one
        // tag do not pile up toasts.
        if (toast != null) {
            toast.setText(message);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(context, message, duration);
            toastCache.put(tag, new WeakReference<Toast>(toast));
        }

        toast.show();
    }

    /**
     * Shows an Toast using a message string (identifier) as tag and the same message.
     * 
     * @param context The Context to use.
     * @param message The text to show.
     * @param duration How long to display the toast. Either {@link Toast#LENGTH_SHORT} or
     *            {@link Toast#LENGTH_LONG}
     */
    public static void showToast(Context context, String message, int duration) {
        showToast(context, message, message, duration);
    }
}
