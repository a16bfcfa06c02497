// Stand-in for the Nokia handset's UI API (com.nokia.mid.ui), which no registry serves:
// turned and mirrored drawing through MIDP 2.0's Graphics.drawRegion, and filled mutable images.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only these two exact values are turned. Combined flags or other turns draw the
                // image unchanged, whereas Nokia's DirectGraphics combines flips and rotations.
                if (manipulation == FLIP_HORIZONTAL) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == ROTATE_180) {
                    transform = Sprite.TRANS_ROT180;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }

    /** A mutable image of the given size, filled with the colour's RGB part (MIDP images here are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
