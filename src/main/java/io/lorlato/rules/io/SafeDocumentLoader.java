/*
 * Reads one file into a Jackson tree, using the YAML parser for names ending in .yaml or .yml and
 * JSON otherwise. The size check runs before any parsing, while the parser itself enforces nesting
 * depth and rejects duplicate keys. Every failure, I/O included, becomes an
 * IllegalArgumentException that starts with the path.
 */
package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads a JSON or YAML document within limits, rejecting duplicate keys. */
public final class SafeDocumentLoader {
    private final DocumentLimits limits;

    public SafeDocumentLoader(DocumentLimits limits) {
        this.limits = limits;
    }

    /** @throws IllegalArgumentException naming the file when it is unreadable, too large, too deep or invalid */
    public JsonNode load(Path file) {
        String name = file.getFileName().toString();
        try {
            // The size is taken from the file on disk, so a file over maxBytes is rejected without
            // being read.
            if (Files.size(file) > limits.maxBytes()) {
                throw new IllegalArgumentException(file + ": larger than " + limits.maxBytes() + " bytes");
            }
            // The ending match is case-sensitive, so FILE.YAML is parsed as JSON.
            JsonFactory factory = name.endsWith(".yaml") || name.endsWith(".yml")
                    ? new YAMLFactory() : new JsonFactory();
            factory.setStreamReadConstraints(StreamReadConstraints.builder()
                    .maxNestingDepth(limits.maxDepth()).build());
            factory.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
            JsonNode node = new ObjectMapper(factory).readTree(file.toFile());
            // An empty file yields no usable tree, so it is reported here instead of being
            // returned.
            if (node == null || node.isMissingNode()) {
                throw new IllegalArgumentException(file + ": empty document");
            }
            return node;
        } catch (IOException e) {
            throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
        }
    }
}
