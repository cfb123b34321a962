/*
 * Holds a parsed rule with the detector RuleCompiler found for it and the settings that remain
 * after the rule's own values and every override were applied.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.Detector;

import java.util.List;
import java.util.Map;

/** A rule bound to its detector, with the effective settings after overrides. */
public record CompiledRule(RuleDefinition definition, Detector detector, String packageId,
                           String packageVersion, boolean enabled, String severity,
                           List<String> include, List<String> exclude,
                           Map<String, JsonNode> parameters) {

    /**
     * Taken from the definition, so it always matches the rule document.
     */
    public String id() {
        return definition.id();
    }

    public String version() {
        return definition.ruleVersion();
    }
}
