/*
 * A grid layout whose column count is worked out again from the current width before every layout
 * pass.
 */
package com.tormetor.videotomp3.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid with as many columns of columnWidth as the available width holds, at least one.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Skipped while the width is not yet known or columnWidth is not positive, which also
        // avoids a division by zero; for example, 1040 px of content width and a columnWidth of
        // 300 give 3 columns.
        if (width > 0 && columnWidth > 0) {
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
