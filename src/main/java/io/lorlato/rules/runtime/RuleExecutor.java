/*
 * Runs each compiled rule of a snapshot over one file's facts, in snapshot order, and collects
 * findings and coverage issues. For each rule it decides whether to skip it, hold it back with the
 * circuit open, or run it. A run calls the detector, checks its time against the budget and keeps
 * only findings on changed lines, filled with rule data and a rendered message. Health is shared
 * across files, and cancellation stops the loop before the next rule and returns what was gathered
 * so far.
 */
package io.lorlato.rules.runtime;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.engine.EngineMessages;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.spi.DetectorDescriptor;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Runs a snapshot's rules on one file's facts. */
public final class RuleExecutor {
    /**
     * The capability a rule lists when its detector needs resolved symbol identity.
     */
    private static final String IDENTITY = "java.symbol.identity.v1";

    public record Context(ReviewMode mode, String locale, String sourceLevel, Set<String> traced,
                          long budgetMs) {}

    public enum Status { EXECUTED, PARTIAL, FAILED, TIMEOUT, CIRCUIT_OPEN, SKIPPED }

    public record RuleRun(String ruleId, Status status) {}

    /** runs lists only traced rules; issues and notes are coverage issues. */
    public record FileOutcome(List<Finding> findings, List<RuleRun> runs, List<Coverage.Issue> issues,
                              List<Coverage.Issue> notes) {}

    /** Failures per rule across files: a rule that failed 3 times is not run again. */
    public static final class Health {
        /**
         * Keyed by rule id. Nothing here resets a count.
         */
        private final Map<String, Integer> failures = new HashMap<>();
    }

    public FileOutcome execute(RuleSnapshot snapshot, JavaFileFacts facts, JavaFileFacts base,
                               ChangedLines changed, Context context, Health health,
                               CancelToken token, Map<Class<?>, Object> extras) {
        var messages = EngineMessages.forLocale(context.locale());
        String path = facts.source().path();
        var findings = new ArrayList<Finding>();
        var runs = new ArrayList<RuleRun>();
        var issues = new ArrayList<Coverage.Issue>();
        var notes = new ArrayList<Coverage.Issue>();
        if (!facts.problems().isEmpty()) {
            notes.add(Coverage.Issue.of(null, path, "SOURCE_HAS_PROBLEMS",
                    messages.get("SOURCE_HAS_PROBLEMS", facts.problems().size())));
        }
        for (CompiledRule rule : snapshot.rules()) {
            if (token.isCancelled()) break;
            String id = rule.id();
            Status status;
            if (skipped(rule, snapshot, path, base, context)) {
                status = Status.SKIPPED;
            } else if (health.failures.getOrDefault(id, 0) >= 3) {
                status = Status.CIRCUIT_OPEN;
            } else {
                status = Status.EXECUTED;
                // When quality is ordered after RECOVERED, the rule still runs but is marked
                // PARTIAL. A later timeout or failure replaces that status.
                if (rule.definition().detector().requiredCapabilities().contains(IDENTITY)
                        && facts.quality().compareTo(AnalysisQuality.RECOVERED) > 0) {
                    status = Status.PARTIAL;
                    issues.add(Coverage.Issue.of(id, path, "IDENTITY_UNAVAILABLE",
                            messages.get("IDENTITY_UNAVAILABLE", id, facts.quality())));
                }
                long started = System.nanoTime();
                try {
                    var found = rule.detector().detect(facts, base, rule.parameters(), extras);
                    // Time is checked only after the detector returns, so a slow detector is not
                    // interrupted. When it ran over budget, all of its findings are discarded.
                    long ms = (System.nanoTime() - started) / 1_000_000;
                    if (ms > context.budgetMs()) {
                        status = Status.TIMEOUT;
                        issues.add(Coverage.Issue.of(id, path, "RULE_BUDGET_EXCEEDED",
                                messages.get("RULE_BUDGET_EXCEEDED", id, ms, context.budgetMs())));
                    } else {
                        for (var f : found) {
                            // The ordinal counts the findings already kept for this file across
                            // all rules, which keeps ids distinct within one outcome; the third
                            // kept finding gets ordinal 2.
                            if (changed.contains(f.line)) findings.add(fill(f, rule, path, findings.size()));
                        }
                    }
                } catch (RuntimeException e) {
                    status = Status.FAILED;
                    // Only exceptions count toward the circuit; timeouts do not.
                    health.failures.merge(id, 1, Integer::sum);
                    issues.add(Coverage.Issue.of(id, path, "RULE_FAILED", messages.get("RULE_FAILED", id, e)));
                }
            }
            // Untraced rules still run; they are only left out of runs.
            if (context.traced().contains(id)) runs.add(new RuleRun(id, status));
        }
        return new FileOutcome(findings, runs, issues, notes);
    }

    private static boolean skipped(CompiledRule rule, RuleSnapshot snapshot, String path,
                                   JavaFileFacts base, Context context) {
        var scope = rule.definition().scope();
        // String.valueOf turns a null language into the text null. An unlisted language gets an
        // ending made of a NUL character, so such rules are skipped for ordinary paths.
        String ending = switch (String.valueOf(rule.definition().language())) {
            case "java" -> ".java";
            case "xml" -> ".xml";
            case "xhtml" -> ".xhtml";
            default -> "\0";
        };
        // An empty include list matches every path, and an empty source-level list allows every
        // level. Detectors that take two snapshots also need a base and SVN revision review.
        return !rule.enabled() || snapshot.disabled().contains(rule.id()) || !path.endsWith(ending)
                || (!rule.include().isEmpty() && !matches(rule.include(), path))
                || matches(rule.exclude(), path)
                || (!scope.javaSourceLevels().isEmpty() && !scope.javaSourceLevels().contains(context.sourceLevel()))
                || (rule.detector().descriptor().inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR
                        && (base == null || context.mode() != ReviewMode.SVN_REVISIONS));
    }

    private static boolean matches(List<String> globs, String path) {
        var file = Path.of(path);
        return globs.stream().anyMatch(g -> FileSystems.getDefault().getPathMatcher("glob:" + g).matches(file)
                || (g.startsWith("**/") && FileSystems.getDefault().getPathMatcher("glob:" + g.substring(3)).matches(file)));
    }

    private static Finding fill(Finding f, CompiledRule rule, String path, int ordinal) {
        var definition = rule.definition();
        f.ruleId = rule.id();
        f.path = path;
        f.severity = rule.severity();
        f.confidence = definition.confidenceBand();
        f.businessVerdict = definition.message().businessVerdict();
        var source = new Finding.EvidenceSource();
        source.ruleId = rule.id();
        f.evidenceSources.add(source);
        // The id depends on the order in which findings were kept, so reordering the snapshot's
        // rules changes the ids.
        f.id = rule.id() + ":" + path + ":" + f.line + ":" + ordinal;
        f.message = render(definition.message().summary(), f.evidence);
        return f;
    }

    /** Fills {@code {name}} from the evidence; a doubled brace is a literal one. */
    private static String render(String template, Map<String, Object> evidence) {
        // Doubled braces are checked first, so {{ gives { and }} gives }. A key missing from the
        // evidence prints null, and a { with no later } is copied as it is.
        var out = new StringBuilder();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if ((c == '{' || c == '}') && i + 1 < template.length() && template.charAt(i + 1) == c) {
                out.append(c);
                i++;
            } else if (c == '{' && template.indexOf('}', i) > 0) {
                int end = template.indexOf('}', i);
                out.append(evidence.get(template.substring(i + 1, end)));
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
