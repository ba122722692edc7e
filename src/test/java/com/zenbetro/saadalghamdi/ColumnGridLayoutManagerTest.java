/*
 * Checks that ColumnGridLayoutManager sets its span count from the display width given by
 * Robolectric qualifiers. Each check sets a RecyclerView holding a manager built with 3 as the
 * activity's content view, then idles the main looper before reading getSpanCount.
 */
package com.zenbetro.saadalghamdi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    /**
     * A new manager is built on each call, so each test reads a count from a manager that has not
     * yet been laid out.
     */
    private int spanCountOnceLaidOut() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        return spanCountOnceAttached(manager);
    }

    private int spanCountOnceAttached(ColumnGridLayoutManager manager) {
        activity.setContentView(recyclerView);
        // Idling the main looper runs the posted layout pass, so the span count is read after the
        // RecyclerView has a width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    // The example of computeSpanCount's comment: reference width 1200, RecyclerView width 1800.
    // Attached again, as when a fragment makes its view again, it keeps 5 columns.
    @Test
    @Config(qualifiers = "w1800dp-h1200dp-mdpi")
    public void wideDisplayGetsTheColumnsItsWidthFits() {
        assertEquals(5, spanCountOnceLaidOut());

        // Swapping in another view detaches the RecyclerView, so the next call attaches it afresh;
        // the same manager instance is fetched back from the RecyclerView rather than built anew.
        activity.setContentView(new View(activity));
        assertEquals(5, spanCountOnceAttached((ColumnGridLayoutManager) recyclerView.getLayoutManager()));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void smallDisplayKeepsTheMinimumColumns() {
        // On this narrower display the 3 passed to the constructor is expected back unchanged.
        assertEquals(3, spanCountOnceLaidOut());
    }
}
