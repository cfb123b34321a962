/*
 * Reports every parameter binding that splices its value into SQL by substitution instead of
 * binding it, unless the name is in the allowed parameter. Each finding carries the binding's
 * line, and its member signature serves both as the container and as the statement evidence.
 */
package io.lorlato.rules.detectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Finding;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** A mapper statement splices a parameter into SQL ({@code ${x}} / {@code $x$}) instead of binding it. */
public final class MybatisSubstitutionDetector implements Detector {
    /**
     * allowed defaults to an empty array, so with no configuration every substitution is reported.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "mybatis.sql.substitution", "1.0.0", "Mapper 语句用 $ 直接拼接参数",
            DetectorDescriptor.InputKind.SNAPSHOT,
            List.of(new ParameterSpec("allowed", "array", JsonNodeFactory.instance.arrayNode(),
                    "允许拼接的参数名（例如经过白名单校验的排序列）")));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Finding> detect(JavaFileFacts facts, JavaFileFacts base,
                                Map<String, JsonNode> parameters, Map<Class<?>, Object> extras) {
        var allowed = new HashSet<String>();
        // Entries are read with asText, so a non-string entry is compared by its text form. Names
        // must match exactly, including case.
        parameters.get("allowed").forEach(n -> allowed.add(n.asText()));
        var findings = new ArrayList<Finding>();
        for (var binding : facts.parameterBindings()) {
            // Bound parameters are ignored. These findings carry no element indices.
            if (!binding.substitution() || allowed.contains(binding.name())) continue;
            var finding = new Finding();
            finding.line = binding.line();
            finding.containerSignature = binding.memberSignature();
            finding.evidence.put("name", binding.name());
            finding.evidence.put("statement", binding.memberSignature());
            findings.add(finding);
        }
        return findings;
    }
}
