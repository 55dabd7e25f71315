// Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which no registry serves:
// a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This stub accepts commands. Nokia's FullCanvas throws IllegalStateException from addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
