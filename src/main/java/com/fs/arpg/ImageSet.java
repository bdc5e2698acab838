package com.fs.arpg;

import javax.microedition.lcdui.Image;

// Image source for a sprite: either one image or several images stacked
// vertically, each from the image cache or an external resource.
public final class ImageSet {

    public String name;
    String imagePath;                        // external image path (null = use imageId from cache)
    short imageId;                           // cache image ID
    public short[] imageIds;                 // per-part image IDs
    public String[] imagePaths;              // per-part external paths

    boolean singleImage = true;              // true = single fixed image

    /**
     * Load this set's images into the sprite.
     * If sprite.imagesLoaded is already true, skip (already initialized).
     *
     * Sets sprite.image for a single image, or sprite.images[] for several
     * stacked images plus sprite.cellImages[] mapping each cell to the
     * image that holds its source y.
     */
    public final void loadInto(AnimSprite sprite) {
        // imagesLoaded is only set after a stacked load completes, so a single-image set loads
        // again on every call.
        if (sprite.imagesLoaded) {
            return;  // already initialized
        }
        try {
            if (singleImage) {
                // single image — load that image directly
                sprite.singleImage = true;
                sprite.image = loadImage(imageId, imagePath);
            } else {
                // multiple images stacked vertically
                int numImages = imageIds.length;
                // singleImage is true for single images and false for stacked ones.
                sprite.singleImage = false;

                // load all images and compute cumulative heights
                Image[] images = new Image[numImages];
                int[] cumY = new int[numImages];
                int totalY = 0;
                for (int i = 0; i < numImages; i++) {
                    images[i] = loadImage(imageIds[i], imagePaths[i]);
                    // cumY holds the bottom of each image. Heights 32 and 48 give cumY {32, 80}.
                    totalY += images[i].getHeight();
                    cumY[i] = totalY;
                }
                sprite.images = images;

                // one entry per cell (sizes are stored in pairs)
                int cellCount = sprite.frames.cellSizes.length >> 1;
                int[] encoded = new int[cellCount];

                for (int k = 0; k < cellCount; k++) {
                    // source y of this cell
                    short sourceY = sprite.frames.cellSources[(k << 1) + 1];

                    // binary search: which image contains this y?
                    int lo = 0, hi = numImages - 1;
                    int imgIdx = 0;
                    // It checks both ends and the middle, then narrows the range and also moves
                    // both ends inward. A y outside every image leaves imgIdx at 0.
                    while (lo <= hi) {
                        if (inRange(cumY, lo, sourceY)) {
                            imgIdx = lo;
                            break;
                        }
                        if (inRange(cumY, hi, sourceY)) {
                            imgIdx = hi;
                            break;
                        }
                        int mid = (lo + hi) >> 1;
                        if (inRange(cumY, mid, sourceY)) {
                            imgIdx = mid;
                            break;
                        }
                        if (cumY[mid] > sourceY) {
                            hi = mid - 1;
                            lo++;
                        } else {
                            lo = mid + 1;
                            hi--;
                        }
                    }

                    // y offset of that image's top
                    int srcY = 0;
                    if (imgIdx > 0) {
                        // With cumY {32, 80}, y=40 is in image 1 and gets a top of 32.
                        srcY = cumY[imgIdx - 1];
                    }
                    // store: image index in low 16 bits, image top y in high 16 bits
                    encoded[k] = imgIdx | (srcY << 16);
                }
                sprite.cellImages = encoded;
                sprite.imagesLoaded = true;
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Check if value is in the range for image index i:
     *   [cumY[i-1], cumY[i]) where cumY[-1]=0
     */
    private static boolean inRange(int[] cumY, int i, int value) {
        int lo = 0;
        if (i > 0) {
            lo = cumY[i - 1];
        }
        int hi = cumY[i];
        // Lower bound inclusive, upper bound exclusive, so a y on a boundary belongs to the lower
        // image.
        return value >= lo && value < hi;
    }

    private static Image loadImage(short imageId, String imagePath) {
        ImageCache cache = ImageCache.getInstance();
        if (imagePath != null) {
            // An external path replaces the cached image. The cache's bytes for imageId are still
            // passed along.
            return GraphicsUtil.createImage(cache.getImageBytes(imageId), GraphicsUtil.readOptional("/" + imagePath));
        }
        return cache.getImage(imageId);
    }
}
