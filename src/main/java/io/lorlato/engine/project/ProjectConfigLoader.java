package io.lorlato.engine.project;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.ReviewRequest;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads {@code .lorlato/project.yaml}: sourceRoots, sourceLevel, encoding, ruleOverrides. */
public final class ProjectConfigLoader {
    private static final Set<String> KEYS = Set.of("sourceRoots", "sourceLevel", "encoding", "ruleOverrides");
    private static final Set<String> OVERRIDE_KEYS =
            Set.of("enabled", "severity", "include", "exclude", "parameters", "reason");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ProjectConfigLoader() {}

    public static final class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }

    /** configFile null means {@code .lorlato/project.yaml}; a missing file leaves the defaults. */
    public static ResolvedProject load(Path root, Path configFile,
                                       ReviewRequest.ProjectDescriptor descriptor) throws ConfigException {
        Path file = configFile != null ? configFile : root.resolve(".lorlato/project.yaml");
        JsonNode config = MAPPER.createObjectNode();
        if (Files.exists(file)) {
            try {
                config = new SafeDocumentLoader(DocumentLimits.manifests()).load(file);
            } catch (IllegalArgumentException e) {
                throw new ConfigException(e.getMessage());
            }
        }
        unknownKeys(config, KEYS, file.toString());
        var overrides = new LinkedHashMap<String, RuleOverride>();
        var entries = config.path("ruleOverrides").fields();
        while (entries.hasNext()) {
            var entry = entries.next();
            var o = entry.getValue();
            String where = file + ": ruleOverrides." + entry.getKey();
            unknownKeys(o, OVERRIDE_KEYS, where);
            if (o.path("reason").asText("").isBlank()) throw new ConfigException(where + ": reason is required");
            overrides.put(entry.getKey(), new RuleOverride(
                    o.has("enabled") ? o.get("enabled").asBoolean() : null, o.path("severity").textValue(),
                    strings(o.get("include")), strings(o.get("exclude")),
                    o.has("parameters") ? MAPPER.convertValue(o.get("parameters"),
                            MAPPER.getTypeFactory().constructMapType(Map.class, String.class, JsonNode.class)) : null,
                    o.get("reason").asText(), "project.yaml"));
        }
        List<String> roots = descriptor != null && !descriptor.sourceRoots.isEmpty() ? descriptor.sourceRoots
                : config.has("sourceRoots") ? strings(config.get("sourceRoots")) : List.of("src");
        var sourceRoots = new ArrayList<Path>();
        for (String r : roots) {
            if (!Files.isDirectory(root.resolve(r))) throw new ConfigException("source root not found: " + r);
            sourceRoots.add(Path.of(r));
        }
        return new ResolvedProject(root, sourceRoots, config.path("sourceLevel").asText("17"),
                Charset.forName(config.path("encoding").asText("UTF-8")), overrides);
    }

    private static void unknownKeys(JsonNode node, Set<String> known, String where) throws ConfigException {
        var names = node.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!known.contains(name)) throw new ConfigException(where + ": unknown key " + name);
        }
    }

    private static List<String> strings(JsonNode node) {
        if (node == null) return null;
        var out = new ArrayList<String>();
        node.forEach(n -> out.add(n.asText()));
        return out;
    }
}
