/*
 * Compares two LoadCommands by their creation order; any other object in the queue fails the cast
 * with ClassCastException.
 */
package com.calnera.api.cache;

import java.util.Comparator;

/**
 * Orders the commands of the task queue first come, first served.
 */
final class RequestComparator implements Comparator {

    public int compare(Object a, Object b) {
        return Long.compare(((LoadCommand) a).order, ((LoadCommand) b).order);
    }
}
