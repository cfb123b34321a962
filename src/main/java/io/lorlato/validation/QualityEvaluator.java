/*
 * Scores a ReviewEngine against a labeled dataset file. evaluate validates the dataset version,
 * then goes through its cases. It reviews each distinct project and source-root pair once through
 * review and caches the result. For each case it checks environmentFailed before matches, and
 * records the outcome in a seven-slot counter array per rule. A second pass turns those counters
 * into RuleMetrics with precision, recall, sample-size and group warnings, plus countUnlabelled's
 * tally of findings no case claims. Case-level problems are collected instead of thrown, so a
 * single bad case does not abort the run.
 */
package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Measures the engine over a labeled corpus: precision, recall, errors per rule,
 * and explicit notes on sample size and source-group independence
 * ({@link RuleMetrics#warnings()}).
 *
 * <p>Classification is conservative: a finding of the rule in the labeled file
 * and the labeled member counts as a hit regardless of the exact line; a rule that
 * did not run or stayed uncovered in the labeled file becomes an <em>environment
 * error</em>, not a not-a-defect.
 */
public final class QualityEvaluator {

    /**
     * These thresholds only trigger warnings; metrics are computed for any sample size.
     */
    public static final int MIN_POSITIVES = 30;
    public static final int MIN_NEGATIVES = 70;

    private final ReviewEngine engine;

    /**
     * Precision and recall are null when their denominator is zero. Environment failures are left
     * out of tp/fp/fn/tn but still counted in positives and negatives.
     */
    public record RuleMetrics(
            String ruleId,
            int tp, int fp, int fn, int tn,
            int environmentFailures,
            // findings of the rule that no labelled case covers
            int unlabelledFindings,
            Double precision, Double recall,
            int positives, int negatives,
            int groups,
            List<String> warnings) {
    }

    /**
     * labelScheme is null only when the dataset version was rejected.
     */
    public record Report(String dataset, String labelScheme, List<RuleMetrics> rules, List<String> problems) {
    }

    public QualityEvaluator(ReviewEngine engine) {
        this.engine = engine;
    }

    public Report evaluate(Path datasetFile) {
        JsonNode ds = new SafeDocumentLoader(DocumentLimits.manifests()).load(datasetFile);
        List<String> problems = new ArrayList<>();
        // A missing version reads as "" and is rejected, returning a report with no rules.
        if (!ds.path("datasetFormatVersion").asText("").startsWith("1.")) {
            problems.add("unsupported datasetFormatVersion");
            return new Report(ds.path("name").asText("?"), null, List.of(), problems);
        }
        String scheme = ds.path("labelScheme").asText("STRUCTURAL_RISK");
        // Project paths in cases resolve against the dataset file's directory.
        Path base = datasetFile.toAbsolutePath().getParent();

        // Review each project and source-root combination once.
        Map<String, ReviewResult> results = new HashMap<>();
        // Slots per rule: 0 tp, 1 fp, 2 fn, 3 tn, 4 environment failures, 5 positives, 6
        // negatives. Insertion order keeps the output in the order rules are first seen.
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, Set<String>> groups = new LinkedHashMap<>();

        // Keys are project|file|member, with an empty member for file-level cases, read back by
        // countUnlabelled.
        Map<String, Set<String>> labelledFiles = new HashMap<>();
        for (JsonNode c : ds.path("cases")) {
            String ruleId = c.path("ruleId").asText();
            String label = c.path("label").asText();
            // RISK is always positive; INTENTIONAL counts as positive only under STRUCTURAL_RISK,
            // and as negative otherwise.
            boolean positive = label.equals("RISK")
                    || (label.equals("INTENTIONAL") && scheme.equals("STRUCTURAL_RISK"));
            if (!List.of("RISK", "NO_RISK", "INTENTIONAL").contains(label)) {
                problems.add(c.path("id").asText() + ": unknown label " + label);
                continue;
            }
            String projectRel = c.path("project").asText();
            // Rejects a leading slash and any "..", even inside a name such as "a..b".
            if (projectRel.startsWith("/") || projectRel.contains("..")) {
                problems.add(c.path("id").asText() + ": project must be inside the dataset directory");
                continue;
            }
            Path project = base.resolve(projectRel).normalize();
            ReviewResult r;
            try {
                // The key includes the raw sourceRoots JSON. A review that throws leaves no cache
                // entry, so later cases for the same project retry it.
                r = results.computeIfAbsent(project + "|" + c.path("sourceRoots"),
                        k -> review(project, c.path("sourceRoots")));
            } catch (RuntimeException e) {
                problems.add(c.path("id").asText() + ": " + e.getMessage());
                continue;
            }
            int[] k = counts.computeIfAbsent(ruleId, x -> new int[7]);
            groups.computeIfAbsent(ruleId, x -> new LinkedHashSet<>())
                    .add(c.path("group").asText(c.path("id").asText()));
            String file = c.path("file").asText();
            labelledFiles.computeIfAbsent(ruleId, x -> new LinkedHashSet<>())
                    .add(project + "|" + file + "|" + c.path("member").asText(""));
            // Counted before the environment check, so cases that fail in the environment still
            // count toward sample size.
            if (positive) {
                k[5]++;
            } else {
                k[6]++;
            }

            if (environmentFailed(r, file, ruleId)) {
                k[4]++;
                continue;
            }
            // A missing member becomes null here, which lets a finding on any member of the file
            // count.
            boolean predicted = r.findings.stream().anyMatch(f ->
                    matches(f, ruleId, file, c.path("member").asText(null)));
            if (predicted && positive) {
                k[0]++;
            } else if (predicted) {
                k[1]++;
            } else if (positive) {
                k[2]++;
            } else {
                k[3]++;
            }
        }

        List<RuleMetrics> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            int[] k = e.getValue();
            int unlabelled = countUnlabelled(results, e.getKey(),
                    labelledFiles.getOrDefault(e.getKey(), Set.of()));
            List<String> warnings = new ArrayList<>();
            if (k[5] < MIN_POSITIVES || k[6] < MIN_NEGATIVES) {
                warnings.add("sample below " + MIN_POSITIVES + " positives / "
                        + MIN_NEGATIVES + " negatives: suitable for pilot admission only, not for a general accuracy claim");
            }
            // At most two distinct groups triggers this warning.
            if (groups.get(e.getKey()).size() < 3) {
                warnings.add("fewer than 3 source groups: results may reflect a single incident");
            }
            // Example: tp 8, fp 2, fn 2 gives precision 8/10 = 0.8 and recall 8/10 = 0.8.
            Double precision = (k[0] + k[1]) == 0 ? null : (double) k[0] / (k[0] + k[1]);
            Double recall = (k[0] + k[2]) == 0 ? null : (double) k[0] / (k[0] + k[2]);
            out.add(new RuleMetrics(e.getKey(), k[0], k[1], k[2], k[3], k[4], unlabelled,
                    precision, recall, k[5], k[6], groups.get(e.getKey()).size(), warnings));
        }
        return new Report(ds.path("name").asText("?"), scheme, out, problems);
    }

    private ReviewResult review(Path project, JsonNode roots) {
        ReviewRequest.ProjectDescriptor d = null;
        // A descriptor is built only for a non-empty roots array; otherwise null is passed and the
        // engine resolves roots itself.
        if (roots.isArray() && !roots.isEmpty()) {
            d = new ReviewRequest.ProjectDescriptor();
            for (JsonNode r : roots) {
                d.sourceRoots.add(r.asText());
            }
            d.origin = "dataset";
        }
        try {
            ResolvedProject p = engine.resolveProject(project, null, d);
            ReviewRequest req = new ReviewRequest();
            req.requestId = "evaluate";
            req.mode = ReviewMode.SINGLE;
            req.traceRules = true;   // per-file rule runs are needed by environmentFailed
            return engine.review(p, req, CancelToken.none());
        } catch (ProjectConfigLoader.ConfigException e) {
            // Rethrown unchecked so evaluate's catch can record it as a case problem.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** Environment error: the rule did not run cleanly on the labelled file. */
    private static boolean environmentFailed(ReviewResult r, String file, String ruleId) {
        // The rule must show an EXECUTED run in the coverage entry for this exact path; this
        // depends on traceRules being set in review.
        boolean rulesRan = r.coverage.files.stream()
                .filter(fileCoverage -> file.equals(fileCoverage.path))
                .flatMap(fileCoverage -> fileCoverage.rules == null
                        ? Stream.empty() : fileCoverage.rules.stream())
                .anyMatch(run -> ruleId.equals(run.ruleId)
                        && "EXECUTED".equals(run.status));
        if (!rulesRan) {
            return true;
        }
        for (var fc : r.coverage.files) {
            // Any coverage status other than SCANNED for the file counts as an environment error.
            if (fc.path.equals(file) && fc.status != Coverage.FileCoverage.Status.SCANNED) {
                return true;
            }
        }
        for (var i : r.coverage.issues) {
            // These issue codes mark the rule as failed for this file even when coverage recorded
            // a run.
            if (ruleId.equals(i.ruleId) && file.equals(i.path)
                    && (i.code.equals("RULE_FAILED") || i.code.equals("RULE_BUDGET_EXCEEDED")
                    || i.code.equals("IDENTITY_UNAVAILABLE"))) {
                return true;
            }
        }
        // Was the labeled file covered at all?
        return r.coverage.files.stream().noneMatch(fileCoverage -> fileCoverage.path.equals(file));
    }

    /** Does the finding hit the labelled rule, file and (if given) member? */
    static boolean matches(Finding f, String ruleId, String file, String member) {
        // A rule also matches when it only appears among the finding's evidence sources.
        boolean ruleMatch = f.ruleId.equals(ruleId)
                || f.evidenceSources.stream().anyMatch(s -> ruleId.equals(s.ruleId));
        if (!ruleMatch || !f.path.equals(file)) {
            return false;
        }
        // A finding merged into another counts only for its own rule, not through evidence from
        // other rules.
        if (f.mergedInto != null && !f.ruleId.equals(ruleId)) {
            return false;
        }
        if (member == null || member.isEmpty()) {
            return true;
        }
        String sig = f.containerSignature == null ? "" : f.containerSignature;
        // For member "run", "p.A#run(int)" and "p.A#run" both match, as does a signature equal to
        // the member text.
        return sig.equals(member) || sig.contains("#" + member + "(") || sig.endsWith("#" + member);
    }

    /** Counts findings of the rule that no labelled case covers. */
    private static int countUnlabelled(Map<String, ReviewResult> results, String ruleId,
                                       Set<String> labelled) {
        int n = 0;
        for (var e : results.entrySet()) {
            // The project is recovered as the cache key's text before the first '|'.
            String project = e.getKey().substring(0, e.getKey().indexOf('|'));
            for (Finding f : e.getValue().findings) {
                // Only primary, unmerged findings of the rule are counted; evidence sources do not
                // count here.
                if (!f.ruleId.equals(ruleId) || f.mergedInto != null) {
                    continue;
                }
                String sig = f.containerSignature == null ? "" : f.containerSignature;
                // "p.A#run(int)" yields "run"; a signature without '#' yields "".
                String name = sig.contains("#")
                        ? sig.substring(sig.indexOf('#') + 1).replaceAll("\\(.*", "") : "";
                // A finding is covered by a file-level case (empty member), by a case naming its
                // method, or by a case giving its full signature.
                boolean covered = labelled.contains(project + "|" + f.path + "|")
                        || labelled.contains(project + "|" + f.path + "|" + name)
                        || labelled.contains(project + "|" + f.path + "|" + sig);
                if (!covered) {
                    n++;
                }
            }
        }
        return n;
    }
}
