package com.jalvirel.mad;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

    /**
     * Draws the srcX, srcY, width x height region of the image at x, y with the given Sprite
     * transform and anchor; the region must lie inside the image.
     */
    public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        // MIDP's Graphics.drawRegion throws IllegalArgumentException when the region runs outside
        // the image.
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
