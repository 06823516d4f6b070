package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rs.eservice.mobile.epmandroid.util.PictureUtils;

import java.io.File;

/**
 * Grid of a form's attachments followed by one add cell at index dataList.size(). The add cell
 * reports onItemSelected(dataList.size()); on an attachment, the remove icon reports
 * onItemSelected(position) and the image opens the attachment full screen.
 */
public class SupportDocRecyclerViewAdapter extends SimpleRecyclerAdapter {

    public SupportDocRecyclerViewAdapter(ArrayNode dataList, int displayItemLayoutId,
            Activity context, SimpleListListener listListener) {
        super(dataList, displayItemLayoutId, context, listListener);
    }

    @Override
    public void onBindViewHolder(SimpleRecyclerViewHolder holder, final int position) {
        final ImageView image = (ImageView) holder.itemView.findViewById(R.id.supportdoc_image);
        View removeItem = holder.itemView.findViewById(R.id.supportdoc_remove_item);

        // the trailing cell adds an attachment
        if (position == dataList.size()) {
            image.setTag(null);
            image.setImageResource(R.drawable.ic_add_photo);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listListener.onItemSelected(position);
                }
            });
            removeItem.setVisibility(View.GONE);
            return;
        }

        // set displaying content: the attachment is downloaded once by its guid and kept locally
        JsonNode item = dataList.get(position);
        final String guid = item.path("guid").asText();
        final File docFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "supportDoc_" + guid);
        image.setTag(guid);
        image.setImageDrawable(null);
        if (docFile.isFile()) {
            image.setImageBitmap(PictureUtils.getScaledBitmap(docFile.getPath(), context));
        } else if (!guid.isEmpty()) {
            GeneralUtils.downloadFile(context, "api/attachment/download/" + guid,
                    docFile.getParentFile(), docFile.getName(), new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object argument, boolean success) {
                    // the cell may have been rebound to another attachment meanwhile
                    if (docFile.isFile() && guid.equals(image.getTag())) {
                        image.setImageBitmap(PictureUtils.getScaledBitmap(docFile.getPath(), context));
                    }
                }
            });
        }

        // view the attachment full screen
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (docFile.isFile()) {
                    ((BaseActivity) context).replaceFragment(
                            ImageFullScreenFragment.newInstance(docFile.getPath()),
                            R.id.main_fragment_container, true, null);
                }
            }
        });

        // remove the attachment
        removeItem.setVisibility(View.VISIBLE);
        removeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listListener.onItemSelected(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // one more for the add cell
        return dataList.size() + 1;
    }

}
