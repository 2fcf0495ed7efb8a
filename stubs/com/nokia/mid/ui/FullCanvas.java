/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry serves:
 * a Canvas that covers the whole screen, soft key rows included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding commands here does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
