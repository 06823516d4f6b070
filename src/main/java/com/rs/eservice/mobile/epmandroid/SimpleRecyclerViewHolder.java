/*
 * RecyclerView holder that only wraps the inflated row view and adds no fields.
 */
package com.rs.eservice.mobile.epmandroid;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleRecyclerViewHolder extends RecyclerView.ViewHolder {

    public SimpleRecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
