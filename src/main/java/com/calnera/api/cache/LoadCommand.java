/*
 * The manager builds commands and queues them, and the worker executes them one at a time. So
 * addRequest, cancelRequest and cancelByListener all run on that single worker thread, in creation
 * order.
 */
package com.calnera.api.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A command for the worker: a load adds its request; any other command cancels, by resource when
 * one is set, else by listener.
 */
final class LoadCommand {

    /**
     * Static, so it is shared by every manager. getAndIncrement hands out unique, rising numbers
     * even when commands are created on several threads at once.
     */
    private static final AtomicLong sequence = new AtomicLong();

    /** the order of creation, by which the worker takes commands */
    final long order = sequence.getAndIncrement();
    private final CacheManager manager;
    private final boolean isLoad;

    /**
     * Read only when isLoad is set; the fields below are read only by the cancel branches.
     */
    Request request;
    int id;
    Resource resource;
    Listener listener;
    boolean releaseUnused;

    LoadCommand(CacheManager manager, boolean isLoad) {
        this.manager = manager;
        this.isLoad = isLoad;
    }

    void execute() {
        if (isLoad) {
            manager.addRequest(request);
        } else if (resource != null) {
            manager.cancelRequest(id, resource, listener, releaseUnused);
        } else {
            manager.cancelByListener(id, listener, releaseUnused);
        }
    }
}
