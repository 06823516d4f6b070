/*
 * Adds a fixed gap of space pixels around each item of a RecyclerView by filling in the item's
 * offset rectangle.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDivider;


    private int space;

    public GridSpaceItemDecoration(Context context, int space) {
        this.space = space;
    }

    /**
     * The gaps of neighbouring items add up. For example, with space 8, two adjacent items sit 16
     * pixels apart, while the outer edge gets 8.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // Same spacing on every side of each item
        outRect.top = space;
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;


    }

}
