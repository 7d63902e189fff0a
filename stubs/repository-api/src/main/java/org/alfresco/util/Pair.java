/*
 * Stand-in: the repository's pair utility (the repository host is not served).
 */
package org.alfresco.util;

import java.io.Serializable;

/**
 * Pair has no equals here, so pairs compare by identity, unlike Alfresco's Pair.
 */
public class Pair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
