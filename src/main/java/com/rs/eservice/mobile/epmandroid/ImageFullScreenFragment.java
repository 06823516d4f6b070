/*
 * Shows one image filling the screen, taking its path or URI from the fragment arguments that
 * newInstance sets. onCreateView inflates the layout and loads that image once. The page-refresh
 * hooks do nothing.
 */
package com.rs.eservice.mobile.epmandroid;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImageFullScreenFragment extends BasePageFragment {

    private static final String TAG = "ImageFullScreenFragment";
    public static final String ARG_IMAGE_PATH = "ARG_IMAGE_PATH";

    /**
     * Storing the path in the arguments Bundle lets Android restore it when it re-creates the
     * fragment, so onCreateView reads it from there rather than from a field.
     */
    public static ImageFullScreenFragment newInstance(String imagePath) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);

        ImageFullScreenFragment fragment = new ImageFullScreenFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_fullscreen, container, false);

        String imgPath = getArguments().getString(ARG_IMAGE_PATH);

        ImageView imageView = (ImageView) view.findViewById(R.id.image_fullscreen);

        // A file or content URI works, and so does a plain file path: setImageURI reads a URI
        // without a scheme as a path.
        Uri myUri = Uri.parse(imgPath);
        imageView.setImageURI(myUri);

        return view;
    }

    /**
     * The label and data hooks do nothing, because the image is set only in onCreateView.
     */
    @Override
    void updateLabels() {

    }

    @Override
    void refreshData() {

    }

}
