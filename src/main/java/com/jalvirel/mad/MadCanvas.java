/*
 * Bridges the device canvas to a MadGame: input, visibility and size events are forwarded to the
 * game's callbacks, and a java.util.Timer drives the frame loop. Each tick calls game.onUpdate,
 * advances SoundPlayer.tick and then repaints synchronously, so the frame is drawn before that
 * tick's run returns. Painting goes straight to the screen Graphics when the platform double
 * buffers, otherwise into an off-screen image that is then copied to the screen. Hiding the canvas
 * clears the running flag, so ticks do nothing until it is shown again, while the timer itself
 * keeps firing.
 */
package com.jalvirel.mad;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MadCanvas extends GAMECANVAS {

    private MadGame	game;
    private boolean	running = false;
    private boolean	useSecondary;
    private Timer	timer;
    private Timer	secondaryTimer;
    private TimerTask	frameTask;
    private TimerTask	secondaryTask;
    private Image	backBuffer;
    private Graphics	backGraphics;
    /**
     * Set until the first paint call, which is swallowed without drawing, so the game's onPaint
     * first runs on the second paint.
     */
    private boolean	skipFirstPaint = true;

    MadCanvas(MadGame game) {
        super(false);
        // The back buffer is created only when the platform does not double buffer, and rebuilt
        // on sizeChanged.
        if (!isDoubleBuffered()) {
            this.backBuffer = Image.createImage(getWidth(), getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }
        this.game = game;
    }

    public final void paint(Graphics graphics) {
        if (skipFirstPaint) {
            skipFirstPaint = false;
            return;
        }
        if (isDoubleBuffered()) {
            game.onPaint(graphics);
        } else {
            // The game draws the whole frame into backGraphics, and the finished image is copied
            // to the screen in one drawImage at the origin.
            game.onPaint(this.backGraphics);
            graphics.drawImage(this.backBuffer, 0,0, Graphics.TOP|Graphics.LEFT);
        }
    }

    protected final void KEYPRESSED(int key) {
        game.onKeyPressed(key);
        getGameAction(key);
    }

    protected final void KEYREPEATED(int key) {
    }

    protected final void KEYRELEASED(int key) {
        game.onKeyReleased(key);
        getGameAction(key);
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void hideNotify() {
        game.onHide();
        // Clearing running makes the timer task return early, so onUpdate and sound ticks stop
        // while hidden; the timer is not cancelled, and showNotify restarts the work only by
        // setting the flag again.
        pause();
    }

    protected final void showNotify() {
        game.onShow();
        resume();
    }

    protected final void sizeChanged(int w, int h) {
        if (!isDoubleBuffered()) {
            this.backBuffer = Image.createImage(w, h);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        game.onSizeChanged(w, h);
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    /**
     * The period is in milliseconds: a value of 50 gives one tick every 50 ms, about 20 frames per
     * second.
     */
    public final void startTimer(int period, int mode) {
        // Restarting cancels the previous Timer first, so the old one does not keep scheduling
        // ticks alongside the new one.
        if (frameTask != null) {
            stopTimer();
        }
        running = true;
        useSecondary = false;
        frameTask = new TimerTask(){
            public final void run() {
                if (running == false)
                    return;
                game.onUpdate();
                SoundPlayer.tick();
                if (!useSecondary) {
                    repaint();
                    // serviceRepaints blocks until the pending paint has run, so onPaint finishes
                    // before the next onUpdate on this timer thread.
                    serviceRepaints();
                }
            }
        };

        // With fixed-delay scheduling each run starts period ms after the previous run ends, so a
        // slow frame delays all later ones. With fixed-rate scheduling the original timetable is
        // kept, and late ticks run back to back to catch up.
        timer = new Timer();

        // mode 1 uses fixed-delay scheduling, any other mode fixed-rate
        if (mode == 1)
            timer.schedule(frameTask, 0, period);
        else
            timer.scheduleAtFixedRate(frameTask, 0, period);
    }

    public final void stopTimer() {
        if (timer != null)
            timer.cancel();
        if (frameTask != null)
            frameTask.cancel();
        if (useSecondary) {
            if (secondaryTimer != null)
                secondaryTimer.cancel();
            if (secondaryTask != null)
                secondaryTask.cancel();
        }
        secondaryTask = null;
        running = false;
        useSecondary = false;
        secondaryTimer = null;
        timer = null;
    }

    public final void pause() {
        running = false;
    }

    public final void resume() {
        // Only sets the flag: after stopTimer no task exists, so resume alone starts nothing until
        // startTimer is called again.
        running = true;
    }

    public final int getHeight() {
        return super.getHeight();
    }
}
