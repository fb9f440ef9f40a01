/*
 * The constructor fixes which listener waits for which resource, with its id and locale. response
 * and error start null and stay writable, so the outcome can be recorded on the request before it
 * is delivered.
 */
package com.calnera.api.cache;

import com.calnera.api.response.Response;

import java.util.Locale;

/**
 * One call of load: who waits for which resource, and the result delivered to it.
 */
final class Request {

    final Resource resource;
    final Locale locale;
    final int id;
    final Listener listener;
    final boolean useHandler;
    Response response;
    Object error;

    Request(Resource resource, Locale locale, int id, Listener listener, boolean useHandler) {
        this.resource = resource;
        this.locale = locale;
        this.id = id;
        this.listener = listener;
        this.useHandler = useHandler;
    }
}
