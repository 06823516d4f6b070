/*
 * Draws a horizontal divider under each visible RecyclerView row and reserves room for it above
 * every row except the first. The divider comes from the theme's listDivider attribute or from a
 * given drawable resource. Its intrinsic height sets both the reserved gap and the drawn
 * thickness.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.ItemDecoration} which provides a divider line between the items of the associated recycler view.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    // region Instance Variables
    // ============================================================================================
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;
    // endregion


    // region Lifecycle
    // ============================================================================================
    public DividerItemDecoration(Context context) {
        // Reads listDivider from the context's theme; the TypedArray is recycled as soon as the
        // drawable has been taken out of it.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public DividerItemDecoration(Context context, int drawableId) {
        mDivider = ContextCompat.getDrawable(context, drawableId);
    }
    // endregion


    // region Overrides
    // ============================================================================================
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Lines span the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a row whose bottom is at 200 px, with an 8 px bottom margin and a 2 px
            // divider, gets bounds from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect,view,parent,state);
        // Adapter position 0 gets no top offset. Every other row gets the divider height as top
        // space, which is where the line drawn under the row above lands when margins are zero.
        if(parent.getChildAdapterPosition(view)==0){
            return;
        }
        outRect.top=mDivider.getIntrinsicHeight();
    }  // endregion
}
