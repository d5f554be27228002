package com.elreza.ducksound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
    Basic {@code GridLayoutManager} that automatically adjusts the number of columns (spans) based
    on the width of the parent {@code RecyclerView} at the time the grid manager is attached to a
    window.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Last span count set.
     */
    protected int spanCount;
    /**
     * The span count given at construction. It is the starting point for each recalculation.
     */
    protected final int defaultSpanCount;
    /**
     * Weak so a detached RecyclerView is not kept alive. It holds null while unattached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the default while unattached or when dynamic columns are off. When width is 0, the
     * default is returned now and recalculated after layout.
     */
    protected final int calculateSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        int newSpanCount = defaultSpanCount;

        if (recyclerView != null) {
            if (0 == recyclerView.getWidth()) {
                // Not laid out yet; recalculate once the layout is known.
                recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.hasDynamicColumns(context)) {
                    // In dp, as the target is.
                    int recyclerWidthDp = (int) (recyclerView.getWidth() / context.getResources().getDisplayMetrics().density);
                    int screenWidthDp = DisplayUtils.getScreenWidthDp(context);
                    int spanCountToCheckMax = 9;
                    int minDifference = Integer.MAX_VALUE;
                    // Tries counts from default to default + 8. Example: 360 dp, default 2, width
                    // 300 dp gives target 180; 300/2 = 150 (diff 30) beats 3 (100, diff 80), so 2
                    // wins. defaultSpanCount must be positive.
                    int targetSpanSize = screenWidthDp / newSpanCount;
                    int bestSpanCount = newSpanCount;
                    int tempNewSpanCount = defaultSpanCount;
                    int prevDifference = minDifference;
                    int iterations = 0;

                    // Pick the span count whose column width comes closest to the target width.
                    while (iterations < spanCountToCheckMax) {
                        int diff = Math.abs((recyclerWidthDp / tempNewSpanCount) - targetSpanSize);

                        if (diff < minDifference) {
                            minDifference = diff;
                            bestSpanCount = tempNewSpanCount;
                        } else if (diff > prevDifference) {
                            // No better span count.
                            break;
                        }

                        prevDifference = diff;
                        iterations++;
                        tempNewSpanCount = defaultSpanCount + iterations;
                    }

                    newSpanCount = bestSpanCount;
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
        }
    }
}
