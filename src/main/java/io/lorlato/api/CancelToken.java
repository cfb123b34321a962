package io.lorlato.api;

/** Lets a caller stop a long analysis or review between files. */
public final class CancelToken {
    private volatile boolean cancelled;

    /** A fresh token that nobody else cancels. */
    public static CancelToken none() {
        return new CancelToken();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
