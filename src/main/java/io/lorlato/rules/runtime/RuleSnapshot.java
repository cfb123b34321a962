package io.lorlato.rules.runtime;

import io.lorlato.rules.compile.CompiledRule;

import java.util.List;

/** The rules one review runs; disabled holds ids that are skipped whatever their settings. */
public record RuleSnapshot(List<CompiledRule> rules, List<String> disabled, String packageId,
                           String packageVersion) {}
