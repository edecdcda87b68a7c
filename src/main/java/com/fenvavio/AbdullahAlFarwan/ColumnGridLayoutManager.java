package com.fenvavio.AbdullahAlFarwan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Grid layout manager that allows for variable columns. */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Minimum number of columns that should be used. */
    protected int spanCount;

    /**
     * Tracker to keep a recycler view for which we are changing the number of columns.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * This listener is meant to adjust the number of columns after the recycler view has done the
     * first layout calculations. After we get the layout dimensions, we will decide if we need to
     * add a different number of columns, and if so, we will set the span count again.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself so it runs once, after the first layout. The removal method was renamed
         * at Jelly Bean.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    };

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the span count so that there are at least {@code minSpanCount} columns and makes
     * sure that the column width is closest to the ideal column width.
     */
    protected final int computeSpanCount(int minSpanCount) {
        // Without an attached view there is no width, so the minimum is used.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        // The width is 0 before the first layout, so the adaptation is deferred until a layout has
        // happened.
        if (recyclerView.getWidth() == 0) {
            // Do the layout adaptation when we get the width and height values.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return minSpanCount;
        }
        int totalWidth = recyclerView.getWidth();
        // This is the ideal width of one column. minSpanCount must be above 0.
        int viewTypeSize = DisplayUtils.getIdealGridWidth(context) / minSpanCount;
        int bestColumnCount = minSpanCount;
        int bestDistance = Integer.MAX_VALUE;
        int lastDistance = Integer.MAX_VALUE;
        // Tries from minSpanCount to minSpanCount + 8 columns and stops once the distance grows.
        // Example: width 1080, ideal width 600, minimum 2 gives a target of 300. The distances are
        // 240, 60 and 30 for 2, 3 and 4 columns, then 84 for 5, so the result is 4.
        for (int i = 0; i < 9; i++) {
            int columnCount = minSpanCount + i;
            int newDistance = Math.abs(totalWidth / columnCount - viewTypeSize);
            if (newDistance < bestDistance) {
                bestDistance = newDistance;
                bestColumnCount = columnCount;
            } else if (newDistance > lastDistance) {
                // If we increase the span count and the new target is not closer than the previous
                // one, we break.
                break;
            }
            lastDistance = newDistance;
        }
        return bestColumnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Adapt the number of columns to match the ideal column size.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The reference is set first so computeSpanCount can see the view.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // On detachment we clear the recycler view reference.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the constructor's count is kept: it is the minimum for every computation.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }
}
