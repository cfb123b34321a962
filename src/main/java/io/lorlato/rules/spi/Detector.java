package io.lorlato.rules.spi;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Finding;

import java.util.List;
import java.util.Map;

/**
 * Finds one pattern in a file's facts. base is the base revision's facts for SNAPSHOT_PAIR
 * detectors, else null; parameters are the effective ones; extras carry other facts by type.
 * The executor fills each finding's rule id, path, severity, confidence, id and message.
 */
public interface Detector {
    DetectorDescriptor descriptor();

    List<Finding> detect(JavaFileFacts facts, JavaFileFacts base, Map<String, JsonNode> parameters,
                         Map<Class<?>, Object> extras);
}
