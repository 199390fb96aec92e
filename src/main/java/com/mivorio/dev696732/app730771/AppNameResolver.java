/*
 * Resolves the app's label, either from its string resource id in the application info or, when
 * there is none, by loading the label text through the package manager.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;

/**
 * The app's name as the launcher shows it.
 */
final class AppNameResolver {
    private AppNameResolver() {
    }

    /** The string resource of the application's label, or 0 when the label is plain text. */
    static int getNameResId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(final Context context, final int nameResId) {
        // Zero means the label was given as plain text, so the text itself is loaded instead of a
        // resource.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
