/*
 * Reports each element of an array initializer whose read, matched by binding identity, was
 * already made by an element at a lower index. Arrays with fewer elements than minElements are
 * skipped. Every later repeat gets its own finding, listing all the earlier indices.
 */
package io.lorlato.rules.detectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;

import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Finding;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Two elements of one array initializer read the same variable (same binding identity). */
public final class ArrayDuplicateReadDetector implements Detector {
    /**
     * minElements defaults to 2, the smallest size at which a repeat can occur.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "java.array.duplicate-read", "1.0.0", "同一数组初始化器中两个元素读取同一变量",
            DetectorDescriptor.InputKind.SNAPSHOT,
            List.of(new ParameterSpec("minElements", "integer", IntNode.valueOf(2),
                    "只检查至少有这么多元素的数组初始化器")));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Finding> detect(JavaFileFacts facts, JavaFileFacts base,
                                Map<String, JsonNode> parameters, Map<Class<?>, Object> extras) {
        // The compiled parameters always hold minElements, because RuleCompiler seeds it from the
        // default when no rule or override sets it.
        int minElements = parameters.get("minElements").asInt();
        var findings = new ArrayList<Finding>();
        for (ArrayInitializerFact array : facts.arrays()) {
            if (array.elements().size() < minElements) continue;
            for (ElementFact element : array.elements()) {
                // Without an identity two reads cannot be told to be the same variable.
                if (element.read() == null || element.read().identity() == null) continue;
                // Example: reads of a, b, a, a at indices 0 to 3 give a finding at 2 related to
                // [0] and one at 3 related to [0, 2]. The indices keep the order in which the
                // elements are listed.
                var earlier = array.elements().stream()
                        .filter(e -> e.index() < element.index() && e.read() != null
                                && element.read().identity().equals(e.read().identity()))
                        .map(ElementFact::index).toList();
                if (earlier.isEmpty()) continue;
                var finding = new Finding();
                finding.line = element.line();
                finding.containerSignature = array.memberSignature();
                finding.primaryElementIndex = element.index();
                finding.relatedElementIndices = earlier;
                finding.evidence.put("variable", element.read().name());
                finding.evidence.put("index", element.index());
                finding.evidence.put("firstIndex", earlier.get(0));
                findings.add(finding);
            }
        }
        return findings;
    }
}
