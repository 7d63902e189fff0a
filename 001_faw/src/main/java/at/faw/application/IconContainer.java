/*
 * Holds a list of Swing icons, with null replaced by an empty list, and turns them into AWT images
 * on request.
 */
package at.faw.application;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class IconContainer {

    private List<ImageIcon> icons;

    public IconContainer(List<ImageIcon> icons) {
        if (icons == null) {
            icons = new ArrayList<ImageIcon>();
        }
        // The list is stored as given, so outside changes to it show here.
        this.icons = icons;
    }

    public List<ImageIcon> getIcons() {
        return icons;
    }

    public List<Image> getImages() {
        // A new list is built on every call.
        List<Image> images = new ArrayList<Image>();
        for (ImageIcon icon : getIcons()) {
            images.add(icon.getImage());
        }
        return images;
    }


}
