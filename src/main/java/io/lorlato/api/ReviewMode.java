package io.lorlato.api;

/** A review of one snapshot, or a comparison of two SVN revisions. */
public enum ReviewMode { SINGLE, SVN_REVISIONS }
