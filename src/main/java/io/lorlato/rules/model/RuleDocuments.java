/*
 * Loads a manifest, rule or test suite through SafeDocumentLoader with the manifest limits, checks
 * that the required fields are non-null scalars, and maps the tree to its record. Every problem
 * becomes an INVALID_DOCUMENT issue under the caller's name, and any issue means a null value.
 * Rule documents also get sourceFile and contentDigest added to the tree before mapping.
 */
package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.Path;
import java.util.List;

/** Parses the package's documents; issues carry the given name as file and a JSON pointer. */
public final class RuleDocuments {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private RuleDocuments() {}

    public record Parsed<T>(T value, List<ValidationReport.Issue> issues) {
        public boolean ok() {
            return issues.isEmpty();
        }
    }

    public static Parsed<PackageManifest> manifest(Path file, String name) {
        return parse(file, name, PackageManifest.class, "/packageId", "/packageVersion",
                "/engineVersionRange");
    }

    public static Parsed<RuleDefinition> rule(Path file, String name) {
        return parse(file, name, RuleDefinition.class, "/id", "/ruleVersion", "/language",
                "/severity", "/detector/id", "/detector/versionRange", "/message/summary");
    }

    public static Parsed<TestSuiteDefinition> testSuite(Path file, String name) {
        return parse(file, name, TestSuiteDefinition.class, "/ruleId", "/ruleVersion");
    }

    private static <T> Parsed<T> parse(Path file, String name, Class<T> type, String... required) {
        var report = new ValidationReport();
        JsonNode node;
        try {
            node = new SafeDocumentLoader(DocumentLimits.manifests()).load(file);
        } catch (IllegalArgumentException e) {
            report.error(ErrorCode.INVALID_DOCUMENT, name, null, e.getMessage());
            return new Parsed<>(null, report.issues);
        }
        // A pointer that reaches an object, an array, a null or nothing fails. Every missing field
        // is reported, not just the first.
        for (String pointer : required) {
            if (!node.at(pointer).isValueNode() || node.at(pointer).isNull()) {
                report.error(ErrorCode.INVALID_DOCUMENT, name, pointer, "required field missing");
            }
        }
        if (!report.ok) {
            return new Parsed<>(null, report.issues);
        }
        // A required field passed, so the tree is an object here. The digest does not depend on
        // the name the rule is loaded under.
        if (type == RuleDefinition.class && node instanceof ObjectNode rule) {
            // The digest covers the document as written; the two derived fields come after it.
            String digest = "sha256:" + CanonicalJson.sha256Hex(CanonicalJson.bytes(rule));
            rule.put("sourceFile", name).put("contentDigest", digest);
        }
        try {
            return new Parsed<>(MAPPER.treeToValue(node, type), List.of());
        } catch (JsonMappingException e) {
            // Builds a JSON pointer from Jackson's path, using the field name or, for array
            // entries, the index; for example /scope/include/2.
            var pointer = new StringBuilder();
            for (var ref : e.getPath()) {
                pointer.append('/').append(ref.getFieldName() != null ? ref.getFieldName() : ref.getIndex());
            }
            report.error(ErrorCode.INVALID_DOCUMENT, name, pointer.toString(), e.getOriginalMessage());
        } catch (Exception e) {
            report.error(ErrorCode.INVALID_DOCUMENT, name, null, e.getMessage());
        }
        return new Parsed<>(null, report.issues);
    }
}
