/*
 * Holds a rule document as Jackson maps it, with nested records for scope, detector reference,
 * tests, provenance and message. The compact constructors replace an absent group, scope, list or
 * map with a default or empty value, so readers can iterate without null checks. Other fields keep
 * what the document gave, and missing booleans are false.
 */
package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * A rule document. sourceFile (package-relative path) and contentDigest ("sha256:" of the
 * canonical JSON) are set by RuleDocuments, not written in the document.
 */
public record RuleDefinition(String id, String title, String description, String ruleVersion,
                             String status, boolean enabled, RuleGroup group, String language,
                             String severity, String confidenceBand,
                             String confidenceInterpretation, Scope scope, DetectorRef detector,
                             List<String> requiredEvidence, Tests tests, Provenance provenance,
                             Message message, String sourceFile, String contentDigest) {

    /**
     * A missing group becomes GENERAL. A missing scope becomes an empty one, whose lists are empty
     * too through Scope's own constructor.
     */
    public RuleDefinition {
        group = group == null ? RuleGroup.GENERAL : group;
        scope = scope == null ? new Scope(null, null, null, null) : scope;
        requiredEvidence = requiredEvidence == null ? List.of() : requiredEvidence;
    }

    /**
     * changedCodePolicy stays null when the document omits it.
     */
    public record Scope(List<String> include, List<String> exclude, List<String> javaSourceLevels,
                        ChangedCodePolicy changedCodePolicy) {
        public Scope {
            include = include == null ? List.of() : include;
            exclude = exclude == null ? List.of() : exclude;
            javaSourceLevels = javaSourceLevels == null ? List.of() : javaSourceLevels;
        }
    }

    /**
     * parameters is what RuleCompiler lays over the detector defaults, so an empty map leaves
     * those defaults as they are.
     */
    public record DetectorRef(String id, String versionRange, List<String> requiredCapabilities,
                              Map<String, JsonNode> parameters) {
        public DetectorRef {
            requiredCapabilities = requiredCapabilities == null ? List.of() : requiredCapabilities;
            parameters = parameters == null ? Map.of() : parameters;
        }
    }

    public record Tests(String suite, boolean requirePositive, boolean requireNegative,
                        boolean requireBoundary) {}

    public record Provenance(String origin, String incidentId, String notes) {}

    /** Templates: {@code {name}} is filled from the evidence, {@code {{} is a literal brace. */
    public record Message(String summary, String explanation, String suggestion,
                          String businessVerdict) {}
}
