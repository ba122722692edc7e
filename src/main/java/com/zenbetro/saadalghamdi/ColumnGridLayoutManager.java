package com.zenbetro.saadalghamdi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that recomputes its span count from the RecyclerView width once it is
 * attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


    protected int columnCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    /**
     * columnCount is filled through the overridden setSpanCount.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }


    // Picks the span count (from minSpanCount up to minSpanCount + 8) whose column width comes
    // closest to the reference column width:
    protected final int computeSpanCount(final int minSpanCount) {

        RecyclerView theRecyclerView = recyclerViewRef.get();
        if (theRecyclerView == null) {
            return minSpanCount;
        }

        // Width is 0 before the first layout, so the real count is set later by SpanCountUpdater.
        if (theRecyclerView.getWidth() == 0) {
            // Possibly change spanCount if/when Recycler width is known:
            theRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(theRecyclerView));
            return minSpanCount;
        }

        Context ctx = theRecyclerView.getContext();

        // Determine if we want to increase the number of columns, or keep it fixed:
        int spanCount;
        if (DisplayUtils.shouldAdaptColumns(ctx)) {
            int screenWidth = theRecyclerView.getWidth();
            // Example with minSpanCount 3, reference width 1200 and RecyclerView width 1800.
            // Target column width is 400. Candidate widths are 600, 450, 360 and 300, with
            // differences 200, 50, 40 and 100. The loop stops at 6 and returns 5. minSpanCount
            // must be at least 1.
            int columnWidth = DisplayUtils.getReferenceWidth(ctx) / minSpanCount;
            spanCount = minSpanCount;

            int differenceWithCurrentColumnWidth = Integer.MAX_VALUE;
            int differenceWithPreviousColumnWidth = Integer.MAX_VALUE;
            for (int i = 0; i <= 8; i++) {
                int nextSpanCount = minSpanCount + i;
                int differenceWithNextColumnWidth = Math.abs((screenWidth/nextSpanCount)-columnWidth);
                if (differenceWithNextColumnWidth < differenceWithCurrentColumnWidth) {
                    spanCount = nextSpanCount;
                    differenceWithCurrentColumnWidth = differenceWithNextColumnWidth;
                } else if (differenceWithNextColumnWidth > differenceWithPreviousColumnWidth) {
                    // We stop once the difference starts growing again:
                    break;
                }
                differenceWithPreviousColumnWidth = differenceWithNextColumnWidth;
            }

        } else {
            spanCount = minSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super .onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // We know our recycler view now, so let's change the number of columns at this point:
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count set from outside is the minimum that each recomputation starts from. Computed
        // counts go to super.setSpanCount, so they leave it as it is.
        this.columnCount = spanCount;
    }


     protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

         public SpanCountUpdater(RecyclerView recyclerView) {
             this.recyclerView = recyclerView;
         }

         @Override
         public final void onGlobalLayout() {
            // Removed first so the update runs only once. removeGlobalOnLayoutListener is the
            // pre-Jelly Bean name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The recycler view has been laid out now, so let's change the number of columns right from here:
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
         }

     }


}
