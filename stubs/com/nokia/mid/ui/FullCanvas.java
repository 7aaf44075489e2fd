/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, written for this project on
 * MIDP 2.0 from how GameCanvas uses it: a Canvas that covers the whole screen. MIDP 2.0 does that
 * with setFullScreenMode(true), so this class is only that call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
