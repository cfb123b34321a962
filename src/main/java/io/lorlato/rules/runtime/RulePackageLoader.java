/*
 * Loads a rule package from a directory. It resolves manifest.json inside the root, parses it and
 * checks the engine version against the manifest's range. It then resolves, parses and compiles
 * each listed rule, passing in the override that matches the rule's id. Problems are recorded in
 * one ValidationReport, and loading stops early only when the manifest is missing or has issues.
 * Every path, the manifest's included, goes through resolveInside, so none can leave the package
 * root.
 */
package io.lorlato.rules.runtime;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.EngineInfo;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.model.RuleDocuments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Loads a rule package: its manifest, and each listed rule compiled with the overrides. */
public final class RulePackageLoader {
    private final RuleCompiler compiler;

    public RulePackageLoader(RuleCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * Rules that compiled are kept even when other rules failed, so rules can be non-empty while
     * ok() is false.
     */
    public record Loaded(List<CompiledRule> rules, ValidationReport report) {
        public boolean ok() {
            return report.ok;
        }
    }

    public Loaded load(Path root, Map<String, RuleOverride> overrides) {
        var report = new ValidationReport();
        var rules = new ArrayList<CompiledRule>();
        var manifestFile = resolveInside(root, "manifest.json", report);
        var manifest = manifestFile == null ? null : RuleDocuments.manifest(manifestFile, "manifest.json");
        if (manifest != null && !manifest.ok()) manifest.issues().forEach(i -> report.error(i.code, i.file, i.pointer, i.message));
        // A missing or unparsable manifest has already put an error in the report, so this return
        // is what keeps manifest.value() below from being reached with a null manifest.
        if (!report.ok) return new Loaded(rules, report);
        var m = manifest.value();
        // A version mismatch is recorded but does not stop loading, so every rule is still parsed
        // and compiled and its issues join the same report.
        if (!VersionRange.parse(m.engineVersionRange()).contains(EngineInfo.version())) {
            report.error(ErrorCode.ENGINE_VERSION_MISMATCH, "manifest.json", "/engineVersionRange",
                    "engine " + EngineInfo.version() + " is outside " + m.engineVersionRange());
        }
        // The first entry that claims an id wins. For example, if a.json and b.json both declare
        // id x, a's rule compiles and b gets DUPLICATE_RULE at /id and is skipped.
        var ids = new HashSet<String>();
        for (var entry : m.rules()) {
            var file = resolveInside(root, entry.path(), report);
            if (file == null) continue;
            var parsed = RuleDocuments.rule(file, entry.path());
            // Issues are copied before the ok check, so they are reported whether or not a rule
            // value was produced.
            parsed.issues().forEach(i -> report.error(i.code, i.file, i.pointer, i.message));
            if (!parsed.ok()) continue;
            var rule = parsed.value();
            if (!ids.add(rule.id())) {
                report.error(ErrorCode.DUPLICATE_RULE, entry.path(), "/id", "duplicate rule id " + rule.id());
                continue;
            }
            // At most one override is passed per rule. Overrides whose ids match no rule in the
            // package are never used.
            var override = overrides.get(rule.id());
            var compiled = compiler.compile(rule, m.packageId(), m.packageVersion(), report,
                    override == null ? List.of() : List.of(override)).rule();
            // A null compiled rule means compile rejected it into the report, so nothing is added.
            if (compiled != null) rules.add(compiled);
        }
        if (report.ok) report.stage = ValidationReport.Stage.LOADED;
        return new Loaded(rules, report);
    }

    /** The existing path {@code relative} inside {@code dir}; else null, with an issue in report. */
    public static Path resolveInside(Path dir, String relative, ValidationReport report) {
        // Both paths are made absolute and normalized so that ".." segments collapse before the
        // prefix check. With root /pkg, "../r.json" becomes /r.json, which fails startsWith. An
        // absolute relative path replaces root in resolve and is caught the same way.
        // Path.startsWith compares whole name elements, so /pkg2/x is not inside /pkg.
        Path root = dir.toAbsolutePath().normalize();
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            report.error(ErrorCode.PATH_OUTSIDE_PACKAGE, relative, null,
                    "path leaves " + root + ": " + relative);
            return null;
        }
        // Files.exists also accepts a directory, so only absence is reported here.
        if (!Files.exists(path)) {
            report.error(ErrorCode.FILE_NOT_FOUND, relative, null, "no such file: " + path);
            return null;
        }
        return path;
    }
}
