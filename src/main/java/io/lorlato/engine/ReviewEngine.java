package io.lorlato.engine;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.mybatis.MapperAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.BeanIndexer;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlAnalyzer;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.suppress.FileSuppressions;
import io.lorlato.engine.suppress.SuppressionApplier;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.runtime.RuleSnapshot;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Reviews a project's Java, mapper XML and XHTML files with a rule package. */
public final class ReviewEngine {
    private final DetectorRegistry registry;
    private final Path rulePackage;

    public ReviewEngine(DetectorRegistry registry, Path rulePackage) {
        this.registry = registry;
        this.rulePackage = rulePackage;
    }

    public ResolvedProject resolveProject(Path root, Path configFile, ReviewRequest.ProjectDescriptor descriptor)
            throws ProjectConfigLoader.ConfigException {
        return ProjectConfigLoader.load(root, configFile, descriptor);
    }

    public ReviewResult review(ResolvedProject project, ReviewRequest request, CancelToken token) {
        var loaded = new RulePackageLoader(new RuleCompiler(registry)).load(rulePackage, project.overrides());
        if (!loaded.ok()) {
            throw new IllegalStateException("rule package " + rulePackage + " does not load: "
                    + loaded.report().issues.stream().map(i -> i.file + ": " + i.message).collect(Collectors.joining("; ")));
        }
        var run = new Run(request, token, new RuleSnapshot(loaded.rules(), List.of(), null, null),
                new RuleExecutor.Context(request.mode, "zh", project.sourceLevel(), request.traceRules
                        ? loaded.rules().stream().map(CompiledRule::id).collect(Collectors.toSet()) : Set.of(), 30_000L),
                new RuleExecutor.Health(), new ReviewResult());
        var root = project.root();
        var context = JavaProjectContext.builder(root).sourceLevel(project.sourceLevel())
                .encoding(project.encoding());
        project.sourceRoots().forEach(context::sourceRoot);
        var javaSources = XhtmlSupport.javaSources(root, project.sourceRoots(), project.encoding());
        var java = new JdtAnalyzer().analyze(context.build(), javaSources, token);
        java.failures().forEach((path, message) -> run.failed(path, message));
        java.files().values().forEach(facts -> run.file(facts, Map.of()));
        for (Path sourceRoot : project.sourceRoots()) {
            for (var xml : XhtmlSupport.walk(root, root.resolve(sourceRoot), project.encoding(), MapperAnalyzer::isXml)) {
                // XML files that are no mapper are left out, as in the rule tests.
                if (ReviewableFiles.mapperDialect(xml.text()) == null) continue;
                var mapper = MapperAnalyzer.analyze(xml);
                run.file(MapperAnalyzer.resourceFacts(mapper), Map.of(MapperFacts.class, mapper));
            }
        }
        var pages = XhtmlSupport.xhtmlSources(root, project.encoding());
        if (!pages.isEmpty()) {
            var beans = BeanIndexer.build(javaSources, XhtmlSupport.facesConfigs(root), project.sourceLevel());
            var variables = PageVariables.of(pages.stream().map(p -> PageVariables.page(p.path(), p.text())).toList());
            for (var page : pages) {
                var xhtml = XhtmlAnalyzer.analyze(page);
                run.file(XhtmlSupport.resourceFacts(xhtml), Map.of(XhtmlFacts.class, xhtml,
                        BeanIndex.class, beans, PageVariables.class, variables));
            }
        }
        // A finding of another rule on the same line is merged into the first one there.
        var first = new HashMap<String, Finding>();
        for (var f : run.result.findings) {
            var kept = first.putIfAbsent(f.path + ":" + f.line, f);
            if (kept != null && !kept.ruleId.equals(f.ruleId)) {
                f.mergedInto = kept.id;
                kept.evidenceSources.addAll(f.evidenceSources);
            }
        }
        return run.result;
    }

    /** One review's state: its rules, their health and what has been found. */
    private record Run(ReviewRequest request, CancelToken token, RuleSnapshot snapshot,
                       RuleExecutor.Context context, RuleExecutor.Health health, ReviewResult result) {

        void failed(String path, String message) {
            coverage(path, Coverage.FileCoverage.Status.FAILED, List.of());
            result.coverage.issues.add(Coverage.Issue.of(null, path, "ANALYSIS_FAILED", message));
        }

        void file(JavaFileFacts facts, Map<Class<?>, Object> extras) {
            var outcome = new RuleExecutor().execute(snapshot, facts, null, ChangedLines.ALL, context,
                    health, token, extras);
            SuppressionApplier.apply(outcome.findings(), facts, FileSuppressions.Loaded.EMPTY,
                    result.coverage.issues, LocalDate.now(), EngineMessages.forLocale(context.locale()));
            coverage(facts.source().path(), Coverage.FileCoverage.Status.SCANNED, outcome.runs());
            result.coverage.issues.addAll(outcome.issues());
            result.coverage.issues.addAll(outcome.notes());
            result.findings.addAll(outcome.findings());
        }

        private void coverage(String path, Coverage.FileCoverage.Status status, List<RuleExecutor.RuleRun> runs) {
            var file = new Coverage.FileCoverage();
            file.path = path;
            file.status = status;
            file.rules = !request.traceRules ? null : runs.stream().map(r -> {
                var rule = new Coverage.RuleRun();
                rule.ruleId = r.ruleId();
                rule.status = r.status().name();
                return rule;
            }).toList();
            result.coverage.files.add(file);
        }
    }
}
