/*
 * Turns a parsed rule into a CompiledRule. It looks up the detector by id and version range, seeds
 * parameters from the detector's declared defaults, lays the rule's own parameters over them, then
 * applies the overrides in list order. Problems go into the caller's ValidationReport, or into a
 * fresh one when none is passed. A rule that added any issue yields no compiled rule.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binds a rule to a registered detector and works out its effective settings. */
public final class RuleCompiler {
    private final DetectorRegistry registry;

    public RuleCompiler(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** rule is null when report got an error on the way. */
    public record Result(CompiledRule rule, ValidationReport report) {}

    public Result compile(RuleDefinition definition, String packageId, String packageVersion,
                          ValidationReport report, List<RuleOverride> overrides) {
        var out = report == null ? new ValidationReport() : report;
        // Issues already in a passed-in report must not fail this rule, so the check at the end
        // looks only at issues added after this count.
        int before = out.issues.size();
        String file = definition.sourceFile();
        var ref = definition.detector();
        // When several versions fall in the range, the highest wins. VersionRange.parse throws on
        // a malformed bracketed range instead of reporting an issue.
        var detector = registry.find(ref.id(), VersionRange.parse(ref.versionRange())).orElse(null);
        if (detector == null) {
            out.error(ErrorCode.DETECTOR_NOT_FOUND, file, "/detector",
                    "no detector " + ref.id() + " in " + ref.versionRange());
            return new Result(null, out);
        }
        // The specs keep the declared names so apply can reject undeclared ones. A parameter
        // without a default stays absent unless the rule or an override sets it.
        var specs = new LinkedHashMap<String, ParameterSpec>();
        var parameters = new LinkedHashMap<String, JsonNode>();
        for (var spec : detector.descriptor().parameters()) {
            specs.put(spec.name(), spec);
            if (spec.defaultValue() != null) parameters.put(spec.name(), spec.defaultValue());
        }
        boolean enabled = definition.enabled();
        String severity = definition.severity();
        var include = definition.scope().include();
        var exclude = definition.scope().exclude();
        apply(specs, parameters, ref.parameters(), out, file, "rule");
        // Because overrides run in list order, the last non-null value wins for each field.
        // Include and exclude lists are replaced whole, not merged.
        for (var o : overrides) {
            if (o.enabled() != null) enabled = o.enabled();
            if (o.severity() != null) severity = o.severity();
            if (o.include() != null) include = o.include();
            if (o.exclude() != null) exclude = o.exclude();
            if (o.parameters() != null) apply(specs, parameters, o.parameters(), out, file, o.source());
        }
        // Parameter errors do not stop the loop, so every bad value is reported before the rule is
        // dropped.
        if (out.issues.size() > before) return new Result(null, out);
        return new Result(new CompiledRule(definition, detector, packageId, packageVersion, enabled,
                severity, include, exclude, Map.copyOf(parameters)), out);
    }

    /**
     * Accepts a value only if its name is declared and its JSON type fits. A rejected value leaves
     * the earlier default or value in place and adds an error whose pointer ends in the parameter
     * name.
     */
    private static void apply(Map<String, ParameterSpec> specs, Map<String, JsonNode> parameters,
                              Map<String, JsonNode> values, ValidationReport out, String file,
                              String source) {
        values.forEach((name, value) -> {
            var spec = specs.get(name);
            String problem = spec == null ? "undeclared parameter"
                    : fits(spec.type(), value) ? null : "expects " + spec.type();
            if (problem == null) {
                parameters.put(name, value);
            } else {
                out.error(ErrorCode.INVALID_PARAMETER, file, "/detector/parameters/" + name,
                        name + " (" + source + "): " + problem);
            }
        });
    }

    /**
     * A declared type other than these four never fits, so every value for it is rejected. An
     * integer accepts any integral JSON number, including one too large for an int.
     */
    private static boolean fits(String type, JsonNode value) {
        return switch (type) {
            case "integer" -> value.isIntegralNumber();
            case "string" -> value.isTextual();
            case "boolean" -> value.isBoolean();
            case "array" -> value.isArray();
            default -> false;
        };
    }
}
