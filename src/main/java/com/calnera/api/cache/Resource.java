/*
 * A value object keyed by its url alone: equals and hashCode both read only url. Both dereference
 * it, so url must not be null.
 */
package com.calnera.api.cache;

/**
 * A resource to load, named by its url. Two resources with the same url are equal, so the
 * requests for them wait on one Downloader.
 */
public class Resource {

    public final String url;

    public Resource(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Resource && url.equals(((Resource) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
