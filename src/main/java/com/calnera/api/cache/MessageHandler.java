/*
 * Handler that passes every message it receives back to CacheManager.dispatchMessage on the Looper
 * thread that created it.
 */
package com.calnera.api.cache;

import android.os.Handler;
import android.os.Message;

/**
 * received the message and dispatching it.
 */
final class MessageHandler extends Handler {

    final CacheManager manager;

    MessageHandler(CacheManager manager) {
        this.manager = manager;
    }

    public void handleMessage(Message message) {
        manager.dispatchMessage(message);
    }
}
