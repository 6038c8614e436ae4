/*
 * Caches images by path, loading a miss from under /rpg/img/ through GameUtil.loadImageAuto. clear
 * forces later calls to reload.
 */
package app.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class ImageCache {
    public Hashtable cache = new Hashtable();

    public final Image getImage(String path) {
        Image image;
        if (cache.containsKey(path)) {
            image = (Image) cache.get(path);
        } else {
            image = GameUtil.loadImageAuto("/rpg/img/" + path );

            if (!cache.containsKey(path))
                cache.put(path, image);
        }
        return image;
    }

    public void clear() {
        cache.clear();
    }
}
