// Stand-in for the Nokia handset's UI API (com.nokia.mid.ui), which no registry serves:
// drawing an image turned or mirrored.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Far smaller than Nokia's DirectGraphics, which also has FLIP_VERTICAL, ROTATE_90, ROTATE_270 and
 * pixel drawing.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
