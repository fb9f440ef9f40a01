package com.calnera.api.cache;

import com.calnera.api.response.Response;

/**
 * Told of the result of a load, once per request.
 */
public interface Listener {

    /**
     * @param id       the number given to load
     * @param resource the resource loaded
     * @param response the fetched body
     */
    void onSuccess(int id, Resource resource, Response response);

    /**
     * @param id       the number given to load
     * @param resource the resource that failed
     * @param error    the exception of the fetch, or the Uri of a scheme that is not fetched
     */
    void onFailure(int id, Resource resource, Object error);
}
