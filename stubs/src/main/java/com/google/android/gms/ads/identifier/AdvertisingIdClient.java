/*
 * Stand-in for Google Play services' advertising-ID client
 * (com.google.android.gms.ads.identifier.AdvertisingIdClient), which is not on this build's class
 * path. It answers from the device's own secure setting "advertising_id", and fails like Play services does: on the main thread, or with no id.
 */
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    /**
     * Blocking call: throws IllegalStateException on the main thread and IOException when the
     * device has no advertising id.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, "advertising_id");
        if (id == null || id.isEmpty()) {
            throw new IOException("Advertising id is not available");
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
