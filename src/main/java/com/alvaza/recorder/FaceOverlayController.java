/*
 * Runs a FrameShotPlayer animation on a Handler bound to the looper of the thread that creates the
 * controller. startLoop sends a tick message. Each tick advances the player by its duration and
 * posts a runnable after that many milliseconds, which sends the next tick, until stopLoop removes
 * both. drawOverlay passes face geometry to the player only while the loop is active.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

class FaceOverlayController {
    private FrameShotPlayer player;

    public FaceOverlayController(Context context) {
        player = new FrameShotPlayer(context);
    }

    /**
     * Loading new text deactivates the overlay, and the loop restarts only if the player reports
     * it loaded.
     */
    void setText(String text) {
        active = false;
        player.load(text);
        if (player.isLoaded()) {
            startLoop();
        }
    }

    boolean isReady() {
        return player.isLoaded();
    }

    private boolean active = false;

    boolean isActive() {
        return active;
    }

    /**
     * Pending ticks are cleared before one is sent, so restarting does not leave a second tick
     * chain running.
     */
    void startLoop() {
        active = true;
        handler.removeCallbacks(tickRunnable);
        handler.removeMessages(tickMessage);
        handler.sendEmptyMessage(tickMessage);

    }

    void stopLoop() {
        if (active) {
            active = false;
        }
        handler.removeCallbacks(tickRunnable);
        handler.removeMessages(tickMessage);
    }

    private final int tickMessage = 6000;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == tickMessage) {
                int duration = (int) player.duration();
                player.advance(player.duration());
                handler.postDelayed(tickRunnable, duration);
            }
        }
    };

    private Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(this);
            handler.sendEmptyMessage(tickMessage);
        }
    };

    void drawOverlay(Canvas canvas, int degrees, int faceWidth, int faceHeight,
                     int mCentreX, int mCentreY, int[] mLeftEye, int[] mRightEye,
                     int[] mMouth, RectF mFaceRect) {
        if (active) {
            if (player.draw(canvas, degrees, faceWidth, faceHeight,
                    mCentreX, mCentreY, mLeftEye, mRightEye, mMouth,
                    mFaceRect)) {
            }
        }

    }

}
