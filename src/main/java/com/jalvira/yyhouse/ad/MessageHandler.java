/*
 * Lets a class receive Handler messages through an interface instead of subclassing Handler;
 * messages are always delivered on the main thread, whichever thread built the handler.
 */
package com.jalvira.yyhouse.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-looper Handler that hands each message to its callback.
 */
public class MessageHandler extends Handler {

    public interface MessageCallback {
        void handleMsg(Message msg);
    }

    private final MessageCallback callback;

    public MessageHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        callback.handleMsg(msg);
    }
}
