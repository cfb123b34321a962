package io.lorlato.rules.io;

/** Bounds on a document that SafeDocumentLoader accepts. */
public record DocumentLimits(long maxBytes, int maxDepth) {

    /** Limits for manifests, rules, suites and datasets. */
    public static DocumentLimits manifests() {
        return new DocumentLimits(1 << 20, 32);
    }
}
