/*
 * Handler that holds back messages while paused and replays them on resume. While the flag is set,
 * handleMessage stores a copy instead of calling processMessage; resume() clears the flag and
 * re-sends the stored copies in the order they arrived.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

abstract class PauseHandler extends Handler {
    final Vector<Message> pendingMessages = new Vector<>();
    private boolean paused;

    final void resume() {
        paused = false;
        while (pendingMessages.size() > 0) {
            Message message = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            sendMessage(message);
        }
    }

    final void pause() {
        paused = true;
    }

    final boolean isPaused() {
        return paused;
    }

    @Override
    public void handleMessage(Message msg) {
        if (paused) {
            // Copied because the looper recycles msg once handleMessage returns.
            Message msgCopy = new Message();
            msgCopy.copyFrom(msg);
            pendingMessages.add(msgCopy);
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message msg);
}
