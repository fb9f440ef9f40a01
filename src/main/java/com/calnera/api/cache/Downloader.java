/*
 * Runs one fetch on its own thread. run calls the manager's loader and keeps either the Response
 * or the thrown exception as the single result, then passes it with the locale to
 * notifyResultWithLocale. cancel only sets a flag: a fetch already in progress still completes,
 * and its result is then dropped instead of delivered.
 */
package com.calnera.api.cache;

import android.content.Context;

import java.util.Locale;

/**
 * Fetches one resource with the manager's loader on its own thread and hands the result, the
 * Response or the exception, to the manager unless it was cancelled first.
 */
final class Downloader extends Thread {

    private final CacheManager manager;
    private final Resource resource;
    private final Locale locale;
    /**
     * volatile so that a cancel made on another thread is seen by the check in run.
     */
    private volatile boolean cancelled = false;

    Downloader(Context context, CacheManager manager, Resource resource, Locale locale) {
        this.manager = manager;
        this.resource = resource;
        this.locale = locale;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Object result;
        try {
            result = manager.getLoader().fetch(resource);
        } catch (Exception e) {
            result = e;
        }
        // A cancel that lands after this check is too late, and the result is still delivered.
        if (!cancelled) {
            manager.notifyResultWithLocale(resource, result, locale);
        }
    }
}
