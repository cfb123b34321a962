package io.lorlato.rules.model;

/** What a review of changes analyses: the structure the change meets, or the whole file. */
public enum ChangedCodePolicy { INTERSECT_CONTAINER, WHOLE_FILE }
