package com.calnera.api;

/**
 * Constants shared by the classes of the API. The cache manager implements it and reads none of
 * its own yet.
 */
public interface Constants {
}
