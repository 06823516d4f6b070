// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
// serves. Written from the app's calls only; it is not the library's code.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop options the app names. The stand-in crops without showing a view.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /**
     * Whether guidelines are drawn over the crop window. The stand-in's crop is not interactive,
     * so the value is only passed along.
     */
    public enum Guidelines {
        ON
    }
}
