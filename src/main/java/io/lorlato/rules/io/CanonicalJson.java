/*
 * Serializes a JSON tree to compact bytes with object keys sorted, and hashes bytes with SHA-256
 * into lowercase hex. Two documents that differ only in key order or whitespace therefore get the
 * same digest.
 */
package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Canonical JSON (keys sorted, no spaces), so digests do not depend on formatting. */
public final class CanonicalJson {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    private CanonicalJson() {}

    public static byte[] bytes(JsonNode node) {
        try {
            // Going through plain maps lets ORDER_MAP_ENTRIES_BY_KEYS sort every level.
            return MAPPER.writeValueAsBytes(MAPPER.treeToValue(node, Object.class));
        } catch (JsonProcessingException e) {
            // Mapping failures reach callers as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
