/*
 * States of a cache item; an absent entry reads as NONE.
 */
package com.torvevio.hatimammor;

public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
