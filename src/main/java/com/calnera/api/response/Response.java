/*
 * Wraps a byte array; getBody returns that same array, not a copy.
 */
package com.calnera.api.response;

/**
 * The fetched body of a resource.
 */
public class Response {

    private final byte[] body;

    public Response(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
