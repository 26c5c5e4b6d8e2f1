/*
 * Stand-in for Motorola's full-screen canvas library, which is not to be had: a MIDP 2.0
 * GameCanvas that hands its key events on to the upper-case hooks that MadCanvas overrides.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int key) {
        KEYPRESSED(key);
    }

    protected void keyReleased(int key) {
        KEYRELEASED(key);
    }

    protected void keyRepeated(int key) {
        KEYREPEATED(key);
    }

    protected void KEYPRESSED(int key) {
    }

    protected void KEYRELEASED(int key) {
    }

    protected void KEYREPEATED(int key) {
    }
}
