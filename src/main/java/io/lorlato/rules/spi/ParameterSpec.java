package io.lorlato.rules.spi;

import com.fasterxml.jackson.databind.JsonNode;

/** A detector parameter; type is one of integer, string, boolean, array. */
public record ParameterSpec(String name, String type, JsonNode defaultValue, String description) {}
