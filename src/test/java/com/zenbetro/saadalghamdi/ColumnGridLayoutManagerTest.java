package com.zenbetro.saadalghamdi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    // The example of computeSpanCount's comment: reference width 1200, RecyclerView width 1800.
    @Test
    @Config(qualifiers = "w1800dp-h1200dp-mdpi")
    public void wideDisplayGetsTheColumnsItsWidthFits() {
        assertEquals(5, spanCountOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void smallDisplayKeepsTheMinimumColumns() {
        assertEquals(3, spanCountOnceLaidOut());
    }
}
