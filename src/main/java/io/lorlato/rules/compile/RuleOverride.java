package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/** A project's or a test case's change to a rule; a null field leaves it unchanged. */
public record RuleOverride(Boolean enabled, String severity, List<String> include,
                           List<String> exclude, Map<String, JsonNode> parameters, String reason,
                           String source) {}
