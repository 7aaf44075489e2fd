/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written for this project on
 * MIDP 2.0 from how Draw uses it: getDirectGraphics wraps a MIDP 2.0 Graphics in a DirectGraphics
 * that draws on it for real. Flipped images go through Graphics.drawRegion with the Sprite
 * transforms; polygons are filled as a fan of fillTriangle calls (right for the convex polygons
 * Draw passes). MIDP 2.0 Graphics has no alpha, so the alpha byte of an ARGB colour is dropped and
 * the colour is drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case FLIP_HORIZONTAL | FLIP_VERTICAL:
                    transform = Sprite.TRANS_ROT180;
                    break;
                default:
                    g.drawImage(img, x, y, anchor);
                    return;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            // The fill colour is for this call only; the Graphics keeps its own colour.
            int color = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            for (int i = 2; i < nPoints; i++) {
                g.fillTriangle(xPoints[xOffset], yPoints[yOffset],
                        xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
                        xPoints[xOffset + i], yPoints[yOffset + i]);
            }
            g.setColor(color);
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
        }
    }
}
