/*
 * A FileProvider subclass that adds one static helper for dropping FileProvider's cached path
 * roots; the provider behaviour itself is inherited unchanged.
 */
package com.lannerel.instasizenocrop.provider;

import androidx.core.content.FileProvider;

import app.ads.CrashLogger;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Hands out content Uris for the images the app writes in its temp/ folders (res/xml/image_paths),
 * under the authority com.lannerel.instasizenocrop.fileprovider.
 */
public class ImageProvider extends FileProvider {

    /**
     * Empties FileProvider's static cache of path strategies (its private field sCache), so the next
     * getUriForFile reads the roots again from the current storage folders. Should the field ever
     * be missing, the failure is recorded and the cache stays as it is.
     */
    public static void clearStrategyCache() {
        try {
            // getDeclaredField throws NoSuchFieldException, a ReflectiveOperationException, when
            // the field is absent, and field.get(null) works because the field is static.
            Field field = FileProvider.class.getDeclaredField("sCache");
            // The field is private, so access has to be opened before reading it.
            field.setAccessible(true);
            Map<?, ?> cache = (Map<?, ?>) field.get(null);
            // FileProvider reads and fills the cache under this same lock.
            synchronized (cache) {
                cache.clear();
            }
        } catch (ReflectiveOperationException e) {
            CrashLogger.getInstance().recordException(e);
        }
    }
}
