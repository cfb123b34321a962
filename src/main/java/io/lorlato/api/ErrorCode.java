package io.lorlato.api;

/** Codes of the issues that loading, compiling and testing a rule package raise. */
public enum ErrorCode {
    INVALID_DOCUMENT, FILE_NOT_FOUND, PATH_OUTSIDE_PACKAGE, ENGINE_VERSION_MISMATCH,
    DETECTOR_NOT_FOUND, INVALID_PARAMETER, DUPLICATE_RULE, TEST_FAILED
}
