/*
 * Handler that also keeps one static, process-wide list of handlers, so any instance can forward a
 * message to every registered handler. BaseActivity registers each screen's handler on create and
 * removes it on destroy. broadcast sends a full copy of the message to each handler, while
 * dispatch sends only what and obj.
 */
package com.belretra.traffic.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UiMessageHandler extends Handler {

    /**
     * Shared by all instances. The Vector's own lock is also taken around each loop, so adds and
     * removes wait while a loop runs.
     */
    private static final List<Handler> handlers = new Vector<Handler>();

    public UiMessageHandler() {
    }

    public UiMessageHandler(Looper looper) {
        super(looper);
    }

    public void addHandler(Handler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public void dispatch(Message msg) {


        if (handlers.size() > 0) {
            Message message = Message.obtain();

            synchronized (handlers) {
                Iterator<Handler> handlersIterator = handlers.iterator();
                while (handlersIterator.hasNext()) {
                    Handler handler = handlersIterator.next();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    handler.sendMessage(message);
                    message = handler.obtainMessage();
                }
            }
        }

    }

    /**
     * Each handler gets its own copy because one Message cannot be queued twice. For example, with
     * three registered handlers, three copies are queued and msg itself is never sent.
     */
    public void broadcast(Message msg) {
        if (handlers.size() > 0) {
            synchronized (handlers) {
                Iterator<Handler> handlersIterator = handlers.iterator();
                while (handlersIterator.hasNext()) {
                    Handler handler = handlersIterator.next();
                    Message message = Message.obtain();
                    message.copyFrom(msg);
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Returns false when the list is empty or the handler was not registered.
     */
    public boolean removeHandler(Handler handler) {
        synchronized (handlers) {
            if (handlers.size() > 0) {
                return handlers.remove(handler);
            }
            return false;
        }
    }
}
