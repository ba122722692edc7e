package com.zenbetro.saadalghamdi;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display facts that ColumnGridLayoutManager sizes its columns by.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Displays of at least 600dp on their shorter side get more columns where their RecyclerView
     * is wider; smaller ones keep the minimum count.
     */
    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's shorter side in pixels, its width in portrait: the width that the minimum
     * column count is made for.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
