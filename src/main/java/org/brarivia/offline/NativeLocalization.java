/*
 * Forwards language choices to a native library that is loaded once when the class initializes. If
 * loading fails, every call becomes a no-op.
 */
package org.brarivia.offline;

import android.util.Log;

public final class NativeLocalization {
    private static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("brarivia_localization");
            loaded = true;
        } catch (UnsatisfiedLinkError failure) {
            loaded = false;
            Log.w("BrariviaLocalization",
                    "Native translation unavailable; keeping Japanese", failure);
        }
        AVAILABLE = loaded;
    }

    private NativeLocalization() {
    }

    public static void setLanguage(String language) {
        final int mode;
        // Only exact tags are mapped: "ja" gives 0, "en-beta" 2 and "en-full" 3; any other value,
        // including null, gives 1.
        if ("ja".equals(language)) mode = 0;
        else if ("en-full".equals(language)) mode = 3;
        else if ("en-beta".equals(language)) mode = 2;
        else mode = 1;
        if (AVAILABLE) {
            // Raster labels are switched on only for mode 3 and off for every other mode, before
            // the mode itself is applied.
            nativeSetTutorialRasterLabelsEnabled(mode == 3);
            nativeSetMode(mode);
        }
    }

    public static void setTutorialRasterLabelsEnabled(boolean enabled) {
        if (AVAILABLE) {
            nativeSetTutorialRasterLabelsEnabled(enabled);
        }
    }

    private static native void nativeSetMode(int mode);
    private static native void nativeSetTutorialRasterLabelsEnabled(boolean enabled);
}
