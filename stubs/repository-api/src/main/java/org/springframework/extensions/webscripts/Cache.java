/*
 * Stand-in: the response cache settings of a webscript (the webscript framework is not served); by default the
 * response is not cached.
 */
package org.springframework.extensions.webscripts;

public class Cache {

    private boolean neverCache = true;

    public boolean getNeverCache() {
        return neverCache;
    }

    public void setNeverCache(boolean neverCache) {
        this.neverCache = neverCache;
    }
}
