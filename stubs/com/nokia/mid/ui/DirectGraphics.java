/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written for this
 * project on MIDP 2.0 from how Draw and GameScreen use it. DirectUtils.getDirectGraphics gives the
 * implementation, which draws on a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    // manipulation bits for drawImage
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void setARGBColor(int argbColor);
}
