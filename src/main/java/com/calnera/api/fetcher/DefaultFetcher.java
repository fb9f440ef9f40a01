/*
 * Opens a connection to the resource's url and copies the whole stream into memory in 1 KB chunks.
 * It wraps the bytes in a Response, so the entire body is held in memory.
 */
package com.calnera.api.fetcher;

import com.calnera.api.cache.Fetcher;
import com.calnera.api.cache.Resource;
import com.calnera.api.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The default Fetcher: reads the resource's URL. An HTTP error status throws, as reading its body
 * does.
 */
public class DefaultFetcher implements Fetcher {

    public Response fetch(Resource resource) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException, before any stream
        // is opened.
        InputStream in = new URL(resource.url).openConnection().getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new Response(out.toByteArray());
        } finally {
            // Runs in finally so that the stream is released even when a read throws.
            in.close();
        }
    }
}
