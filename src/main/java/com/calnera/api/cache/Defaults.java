/*
 * A static, initially empty map of the cache manager's defaults, keyed by name.
 */
package com.calnera.api.cache;

import java.util.HashMap;

/**
 * Default values of the cache manager, by name. None is set yet.
 */
final class Defaults {

    static final HashMap values = new HashMap();
}
