/*
 * Thin helpers over a context's theme. Attribute lookups return a resource id or a colour, and
 * fall back to 0 or a given value when the theme does not set the attribute.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The resource an attribute of the theme points at, or 0 when it is not set. */
    static int getAttrResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // The true argument makes resolveAttribute follow references; resourceId is 0 when the
            // final value is a literal, not a resource.
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getAttrColor(final Context context, final int attr) {
        return getAttrColor(context, attr, 0);
    }

    static int getPrimaryTextColor(final Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(final Context context, final int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(final Context context, final int attr, final int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, even on an exception, as
            // obtainStyledAttributes requires.
            a.recycle();
        }
    }
}
