/*
 * Generic RecyclerView adapter that inflates the same layout resource for each element of a
 * Jackson ArrayNode and forwards row clicks to a SimpleListListener. The row count comes from the
 * node's size. Binding puts no data into the row views and only attaches the click handler.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerViewHolder> {
    /**
     * Held by reference, so the list length always follows this node's current size.
     */
    ArrayNode dataList;
    protected int holderViewResId;

    protected Activity context;
    protected SimpleListListener listListener;

    public SimpleRecyclerAdapter(ArrayNode dataList, int holderViewResId, Activity context, SimpleListListener listListener) {
        this.dataList = dataList;
        this.holderViewResId = holderViewResId;

        this.context = context;
        this.listListener = listListener;
    }
    @Override
    public SimpleRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(holderViewResId, parent, false);

        return new SimpleRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleRecyclerViewHolder holder, final int position) {
        // Without a listener, rows get no click handler. The position is captured at bind time, so
        // the index reported on a click is the one from the last bind of that row.
        if (listListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listListener.onItemSelected(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Screen-side callbacks for the list; this adapter itself calls only onItemSelected.
     */
    public interface SimpleListListener {
        boolean isListEditable();
        void deleteItem(int position);
        void onItemSelected(int position);
    }

}
