/*
 * Base class for a game: subclasses implement the callbacks that MadCanvas calls for input,
 * visibility, size changes, painting and each timer tick. The constructor publishes the MIDlet and
 * canvas in static fields and makes the canvas current, but no frame ticks run until
 * canvas.startTimer is called.
 */
package com.jalvirel.mad;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class MadGame {

    public static MIDlet	midlet;
    public static MadCanvas	canvas;

    public MadGame(MIDlet midlet, int fps, int mode) {
        this.midlet = midlet;
        this.canvas = new MadCanvas(this);
        new SoundPlayer();
        Display.getDisplay(this.midlet).setCurrent(canvas);
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onSizeChanged(int newWidth, int newHeight);

    public abstract void onPaint(Graphics g);

    public abstract void onUpdate();

}
