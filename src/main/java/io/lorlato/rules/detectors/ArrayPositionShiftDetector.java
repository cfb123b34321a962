package io.lorlato.rules.detectors;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Finding;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An array initializer grew or shrank other than at its end against the base revision, so the
 * elements after the change moved to other positions. Arrays are paired by member and by their
 * ordinal within the member.
 */
public final class ArrayPositionShiftDetector implements Detector {
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            "java.array.position-shift", "1.0.0", "数组初始化器在末尾以外增删元素，后面元素的位置移动",
            DetectorDescriptor.InputKind.SNAPSHOT_PAIR, List.of());

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public List<Finding> detect(JavaFileFacts facts, JavaFileFacts base,
                                Map<String, JsonNode> parameters, Map<Class<?>, Object> extras) {
        var findings = new ArrayList<Finding>();
        for (ArrayInitializerFact array : facts.arrays()) {
            var now = sameMember(facts, array.memberSignature());
            var before = sameMember(base, array.memberSignature());
            int ordinal = now.indexOf(array);
            if (ordinal >= before.size()) continue;
            var old = before.get(ordinal);
            int size = array.elements().size();
            int baseSize = old.elements().size();
            if (size == baseSize) continue;
            int first = 0;
            while (first < Math.min(size, baseSize)
                    && array.elements().get(first).text().equals(old.elements().get(first).text())) {
                first++;
            }
            // Elements added or removed only at the end leave every other position in place.
            if (first == Math.min(size, baseSize)) continue;
            var finding = new Finding();
            finding.line = array.elements().get(first).line();
            finding.containerSignature = array.memberSignature();
            finding.primaryElementIndex = first;
            finding.relatedElementIndices = List.of();
            finding.evidence.put("index", first);
            finding.evidence.put("size", size);
            finding.evidence.put("baseSize", baseSize);
            findings.add(finding);
        }
        return findings;
    }

    private static List<ArrayInitializerFact> sameMember(JavaFileFacts facts, String member) {
        return facts.arrays().stream().filter(a -> member.equals(a.memberSignature())).toList();
    }
}
