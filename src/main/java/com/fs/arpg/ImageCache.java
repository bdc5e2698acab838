/*
 * Loads images by numeric id and caches them by id in one shared instance. Construction reads an
 * id table giving each id a name and an optional path. getImage looks the id up with findName and
 * loads the bytes from the packed archive when it holds the name, otherwise from a resource path
 * built from the name. The path entry decides whether the image is used as is, tinted or
 * recolored. removeImage and remove evict cached entries, and findName needs the id table sorted
 * ascending.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    IndexedList imageList = new IndexedList(50);
    private ImageArchive archive = new ImageArchive("/image.idx", "/image.pkg");
    private String[] names;
    private String[] paths;
    private int[] indexIds;
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * cache and its loaded id table.
     */
    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    private ImageCache() {
        loadIndex();
    }

    /**
     * Reads the id table from /images.dat. Any read failure is swallowed, leaving the arrays null
     * or partly filled, so findName may then fail. The stream is closed either way.
     */
    private void loadIndex() {
        DataInputStream in = null;
        try {
            in = GraphicsUtil.openStream("/images.dat");
            // Each entry is a short id, a UTF name and a UTF path. An empty path is stored as
            // null, and any other path gets a leading "/".
            short entryCount = in.readShort();
            indexIds = new int[entryCount];
            names = new String[entryCount];
            paths = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                indexIds[i] = in.readShort();
                names[i] = in.readUTF();
                String path = in.readUTF();
                if (path != null && path.length() == 0) {
                    path = null;
                }
                if (path != null) {
                    path = "/" + path;
                }
                paths[i] = path;
            }
        } catch (Exception err) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Swaps the last three characters for "fs" and prefixes "/", so "hero.png" (length 8) keeps
     * "hero." and becomes "/hero.fs". A name shorter than three characters makes substring throw.
     */
    private static String toResourcePath(String name) {
        StringBuffer sb = new StringBuffer("/");
        // Replace the three-character extension with "fs"
        sb.append(name.substring(0, name.length() - 3));
        sb.append("fs");
        return sb.toString();
    }

    /**
     * The archive is checked first and the resource file is only a fallback. Read errors propagate
     * as IOException to getImage, which handles them.
     */
    private Image loadImage(String name) throws IOException {
        if (archive.contains(name)) {
            byte[] bytes = archive.readBytes(name);
            return Image.createImage(bytes, 0, bytes.length);
        }
        String path = toResourcePath(name);
        byte[] bytes = GraphicsUtil.readBytes(path);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Compares by reference, so only this exact Image object is evicted. After each removal the
     * size is re-read and i steps back, so the same index is checked again.
     */
    public final void removeImage(Image image) {
        int count = imageList.size();
        for (int i = 0; i < count; i++) {
            Image stored = (Image) imageList.valueAt(i);
            if (stored == image) {
                remove(imageList.keyAt(i));
                count = imageList.size();
                i--;
            }
        }
    }

    public final void remove(short imageId) {
        imageList.remove(imageId);
    }

    /**
     * Same archive-then-resource lookup as loadImage, but any failure yields null instead of an
     * exception.
     */
    private byte[] loadBytes(String entryName) {
        try {
            if (archive.contains(entryName)) {
                return archive.readBytes(entryName);
            }
            String filePath = toResourcePath(entryName);
            return GraphicsUtil.readBytes(filePath);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Returns the cached image if there is one. Otherwise: a null path loads plainly; a path that
     * does not contain the name is parsed as a colour and the raw bytes are tinted with it; a path
     * that contains the name recolors the loaded image with 0xFFFFFF. Only a successful load is
     * cached. On any exception the plain image is loaded again without caching, and if that also
     * fails, whatever img holds is returned, possibly null.
     */
    public final Image getImage(short imageId) {
        Image img;
        if ((img = (Image) imageList.get(imageId)) != null) {
            return img;
        }
        String imageName = findName(names, imageId);
        String imagePath = findName(paths, imageId);
        if (imageName == null) {
            return null;
        }
        try {
            if (imagePath == null) {
                img = loadImage(imageName);
            } else {
                if (imagePath.indexOf(imageName) == -1) {
                    byte[] bytes = loadBytes(imageName);
                    img = GraphicsUtil.createTinted(bytes, GraphicsUtil.parseColor(imagePath));
                } else {
                    img = GraphicsUtil.recolor(loadImage(imageName), 0xFFFFFF);
                }
            }
            imageList.put(imageId, img);
            return img;
        } catch (Exception ex) {
            try {
                return loadImage(imageName);
            } catch (IOException ioe) {
                return img;
            }
        }
    }

    /**
     * Ignores both the path entry and the cache, so callers get the untinted source bytes.
     */
    public final byte[] getImageBytes(int imageId) {
        String name = findName(names, imageId);
        if (name == null) {
            return null;
        }
        if (archive.contains(name)) {
            return archive.readBytes(name);
        }
        return GraphicsUtil.readBytes(toResourcePath(name));
    }

    /**
     * A binary search that also tests both ends on each pass. For example, with ids {3,7,9,12} and
     * a search for 9: the ends 3 and 12 miss, mid 1 holds 7, which is less than 9, so low becomes
     * 2, and the next pass finds 9 at low. An id that is not in the table returns null.
     */
    private String findName(String[] nameList, int searchId) {
        int low = 0;
        int high = indexIds.length - 1;
        while (low <= high) {
            if (indexIds[low] == searchId) {
                return nameList[low];
            }
            if (indexIds[high] == searchId) {
                return nameList[high];
            }
            int mid = (low + high) >> 1;
            if (indexIds[mid] == searchId) {
                return nameList[mid];
            }
            if (indexIds[mid] > searchId) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return null;
    }
}
