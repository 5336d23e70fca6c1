package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' pending result. The Cast stand-in answers each call before it
 * returns, so await hands back that answer at once.
 */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        // The time is ignored here; Play services blocks for up to that long.
        return result;
    }
}
