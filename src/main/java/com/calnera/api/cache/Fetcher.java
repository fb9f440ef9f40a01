/*
 * The contract for turning a Resource into a Response; a failure surfaces as an IOException.
 */
package com.calnera.api.cache;

import com.calnera.api.response.Response;

import java.io.IOException;

/**
 * Fetches a resource. The manager calls it off the caller's thread.
 */
public interface Fetcher {

    Response fetch(Resource resource) throws IOException;
}
