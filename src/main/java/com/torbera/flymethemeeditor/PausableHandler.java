/*
 * Subclasses implement processMessage instead of handleMessage. A paused flag decides for each
 * message whether it runs now or waits in a FIFO queue, and resume() re-posts that queue in
 * arrival order.
 */
package com.torbera.flymethemeeditor;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

// Holds back messages while paused and delivers them again on resume.
abstract class PausableHandler extends Handler {
    private final Queue<Message> pendingMessages = new LinkedList<Message>();
    private boolean paused = false;

    final void resume()
    {
        paused = false;
        while(pendingMessages.size() > 0)
        {
            // Re-posted messages pass through handleMessage again, so a pause() before they are
            // dispatched queues them anew.
            sendMessage(pendingMessages.poll());
        }
    }

    final void pause()
    {
        paused = true;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if(paused)
        {
            Message copy = new Message();
            // The Looper recycles the delivered message once handleMessage returns, so a copy is
            // stored instead.
            copy.copyFrom(message);
            pendingMessages.add(copy);
        }
        else
        {
            processMessage(message);
        }
    }

    protected abstract void processMessage(Message message);
}
