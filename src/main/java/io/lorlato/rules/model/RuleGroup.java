package io.lorlato.rules.model;

/** Catalog group of a rule; a rule without one is GENERAL. */
public enum RuleGroup { GENERAL, PERFORMANCE, SECURITY }
