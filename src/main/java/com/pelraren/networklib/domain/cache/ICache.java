/*
 * Getter and setter pairs for response caching and mock answers; each setter returns the builder
 * type for chaining.
 */
package com.pelraren.networklib.domain.cache;

import java.io.File;

public interface ICache {

    interface Get {
        boolean isCacheEnable();

        boolean isMockEnable();

        File getCacheFile();

        int getCacheSize();
    }

    /**
     * Builder is the implementing type, so chained calls keep its own methods.
     */
    interface Set<Builder extends Set> {
        Builder setMockEnable(boolean mockEnable);

        Builder setCacheEnable(boolean cacheEnable);

        Builder setCacheFile(File cacheFile);

        Builder setCacheSize(int cacheSize);
    }
}
