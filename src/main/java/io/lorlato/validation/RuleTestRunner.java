/*
 * Loads a rule package, runs each rule's test suite and turns every case's outcome into report
 * entries. runPackage loads and compiles the rules, calls runRule for each one and folds failing
 * suites into the package report. runRule reads and checks the suite, then calls runCase once per
 * case. runCase builds a project context for the fixture, picks XHTML, mapper XML or JDT analysis
 * by file type, executes only the rule under test and hands the results to compare, which records
 * expected values, actual values and differences. A rule report's inputDigests map is shared with
 * every runCase call of that suite, and each call adds fixture hashes to it.
 */
package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.mybatis.MapperAnalyzer;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.analysis.xhtml.BeanIndex;
import io.lorlato.analysis.xhtml.BeanIndexer;
import io.lorlato.analysis.xhtml.PageVariables;
import io.lorlato.analysis.xhtml.XhtmlAnalyzer;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.EngineMessages;
import io.lorlato.engine.suppress.FileSuppressions;
import io.lorlato.engine.suppress.SuppressionApplier;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.model.TestSuiteDefinition;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.runtime.RuleSnapshot;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a rule's test cases through the engine producing real findings.
 *
 * <p>Every case is an independent invocation: fresh analysis facts and
 * single-rule execution. "Did not execute" is an explicit {@code SKIPPED}
 * status that blocks {@code passed}.
 */
public final class RuleTestRunner {

    /**
     * Shared mapper used only for evidence: it turns a finding's evidence into a tree and an
     * expected evidence node into a Map for the report.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Built from the registry in the constructor; it compiles the package through the loader and
     * recompiles a rule for cases that carry parameters.
     */
    private final RuleCompiler compiler;
    private final DetectorRegistry registry;

    public RuleTestRunner(DetectorRegistry registry) {
        this.registry = registry;
        this.compiler = new RuleCompiler(registry);
    }

    /** Run every rule test in the package. */
    public ValidationReport runPackage(Path packageDir) {
        // The absolute, normalized root is what runRule and runCase later compare fixture paths
        // against.
        var packageRoot = packageDir.toAbsolutePath().normalize();
        // A package that fails to load returns its load report unchanged, and no test runs at all.
        var loaded = new RulePackageLoader(compiler).load(packageRoot, Map.of());
        var report = loaded.report();
        if (!loaded.ok()) {
            return report;
        }
        // Rules run one after another in loader order; a failing suite does not stop later rules.
        for (CompiledRule rule : loaded.rules()) {
            var result = runRule(packageRoot, rule);
            report.testReports.add(result);
            if (!result.passed) {
                // Each failing rule adds one TEST_FAILED error pointing at /tests in the rule's
                // source file, e.g. "r1: 1 failed, 0 errors, 2 skipped".
                report.error(ErrorCode.TEST_FAILED, rule.definition().sourceFile(), "/tests",
                        rule.id() + ": " + result.failedCount + " failed, "
                                + result.errorCount + " errors, " + result.skippedCount + " skipped");
            }
        }
        // ok is recomputed from all errors, including those the loader already recorded, and only
        // an ok report advances to the TESTED stage.
        report.ok = !report.hasErrors();
        if (report.ok) {
            report.stage = ValidationReport.Stage.TESTED;
        }
        return report;
    }

    /** Run one rule's full suite. */
    public RuleTestReport runRule(Path packageDir, CompiledRule rule) {
        // Normalized again because runRule is public and may be called directly with a relative
        // path.
        var packageRoot = packageDir.toAbsolutePath().normalize();
        // Start time for the suite duration; it is also passed to error(), so early exits still
        // report their elapsed time.
        long started = System.nanoTime();
        var report = new RuleTestReport();
        report.ruleId = rule.id();
        report.ruleVersion = rule.version();

        // Collects path resolution issues that are not copied into the rule report; only a null
        // path is acted on.
        var suiteIssues = new ValidationReport();
        // The suite path is read from the RuleDefinition's `tests` pointer.
        report.suitePath = rule.definition().tests().suite();
        // A null result means the suite pointer could not be resolved under the package root, and
        // the whole suite becomes one ERROR entry.
        Path suitePath = RulePackageLoader.resolveInside(packageRoot,
                rule.definition().tests().suite(), suiteIssues);
        if (suitePath == null) {
            return error(report, "test suite not found: " + rule.definition().tests().suite(), started);
        }
        // A parse failure puts the parser's issue list into the suite error message.
        var suiteParsed = RuleDocuments.testSuite(suitePath, rule.definition().tests().suite());
        if (!suiteParsed.ok()) {
            return error(report, "invalid test suite: " + suiteParsed.issues(), started);
        }
        TestSuiteDefinition suite = suiteParsed.value();

        // The digests are recorded before the id and version check, so even a mismatch report
        // names the rule, suite, engine and detector inputs it saw.
        report.inputDigests.put("rule", rule.definition().contentDigest());
        // An unreadable suite file yields the digest text "unreadable" instead of an exception.
        report.inputDigests.put("suite", fileDigest(suitePath));
        report.inputDigests.put("engine", EngineInfo.version());
        report.inputDigests.put("detector",
                rule.detector().descriptor().id() + "@" + rule.detector().descriptor().version());

        // A suite written for another rule or another version, e.g. r1@2 tested against r1@3, is
        // rejected before any case runs.
        if (!suite.ruleId().equals(rule.id()) || !suite.ruleVersion().equals(rule.version())) {
            return error(report, "suite targets " + suite.ruleId() + "@" + suite.ruleVersion()
                    + ", not " + rule.id() + "@" + rule.version(), started);
        }

        // Coverage matrix: required kinds must exist.
        var required = rule.definition().tests();
        // Missing kinds are only collected here; the cases still run, and the gap is added
        // afterwards as one extra ERROR entry.
        var missingKinds = new ArrayList<String>();
        if (required.requirePositive() && suite.cases().stream()
                .noneMatch(c -> c.kind() == TestSuiteDefinition.Kind.POSITIVE)) {
            missingKinds.add("POSITIVE");
        }
        if (required.requireNegative() && suite.cases().stream()
                .noneMatch(c -> c.kind() == TestSuiteDefinition.Kind.NEGATIVE)) {
            missingKinds.add("NEGATIVE");
        }
        if (required.requireBoundary() && suite.cases().stream()
                .noneMatch(c -> c.kind() == TestSuiteDefinition.Kind.BOUNDARY)) {
            missingKinds.add("BOUNDARY");
        }

        // Each case gets its own CaseResult; any status other than PASSED, FAILED or SKIPPED, such
        // as ERROR from caseError, counts as an error.
        for (TestSuiteDefinition.TestCase testCase : suite.cases()) {
            // runCase adds fixture hashes to the report's inputDigests, so after the loop the map
            // holds every file the suite read.
            var caseResult = runCase(packageRoot, rule, testCase, report.inputDigests);
            report.cases.add(caseResult);
            switch (caseResult.status) {
                case PASSED -> report.passedCount++;
                case FAILED -> report.failedCount++;
                case SKIPPED -> report.skippedCount++;
                default -> report.errorCount++;
            }
        }
        // The coverage gap entry uses the id "suite", like the early errors, so it stays apart
        // from real case ids.
        if (!missingKinds.isEmpty()) {
            var caseResult = new RuleTestReport.CaseResult();
            caseResult.id = "suite";
            caseResult.status = RuleTestReport.CaseStatus.ERROR;
            caseResult.message = "rule requires test kinds that the suite does not contain: " + missingKinds;
            report.cases.add(caseResult);
            report.errorCount++;
        }
        // passedCount > 0 makes an empty suite fail; e.g. 3 cases with 2 PASSED and 1 SKIPPED give
        // passed=false, because a skip blocks a pass just as a failure does.
        report.passed = report.failedCount == 0 && report.errorCount == 0
                && report.skippedCount == 0 && report.passedCount > 0;
        report.durationMs = (System.nanoTime() - started) / 1_000_000;
        return report;
    }

    /**
     * Runs one case end to end without throwing: each early exit goes through caseError, and IO or
     * runtime failures are caught and reported as ERROR. The packaged rule is kept so the
     * executor's run can be matched by its id, even when a recompiled copy is the one executed.
     */
    private RuleTestReport.CaseResult runCase(Path packageRoot, CompiledRule packaged,
                                              TestSuiteDefinition.TestCase testCase,
                                              Map<String, String> inputDigests) {
        long started = System.nanoTime();
        var caseResult = new RuleTestReport.CaseResult();
        caseResult.id = testCase.id();
        caseResult.kind = testCase.kind().name();
        try {
            // Holds issues from fixture and base path resolution; only their null results are used
            // here.
            var caseIssues = new ValidationReport();
            // Fixture projects must resolve inside the package: a project such as ../other
            // normalizes outside packageRoot and ends the case as ERROR, as does a path that is no
            // directory.
            Path fixtureRoot = packageRoot.resolve(testCase.project()).normalize();
            if (!fixtureRoot.startsWith(packageRoot.toAbsolutePath().normalize())
                    || !Files.isDirectory(fixtureRoot)) {
                return caseError(caseResult, "fixture project not found inside the package: "
                        + testCase.project(), started);
            }
            // The fixture file is resolved within the fixture project, not within the package
            // root.
            Path fixtureFile = RulePackageLoader.resolveInside(fixtureRoot, testCase.file(), caseIssues);
            if (fixtureFile == null) {
                return caseError(caseResult, "fixture file not found: " + testCase.file(), started);
            }
            // Resolve the effective rule config for this case; recompile
            // only when the case carries parameters or the base is disabled.
            CompiledRule effective = packaged;
            if (!testCase.parameters().isEmpty() || !packaged.enabled()) {
                var compiled = compiler.compile(packaged.definition(), packaged.packageId(),
                        packaged.packageVersion(), null,
                        List.of(new RuleOverride(true, null, null, null,
                                testCase.parameters(), "test-case", null)));
                // When compile returns no rule, its report issues become the case message;
                // otherwise the recompiled rule replaces the packaged one for this case only.
                if (compiled.rule() == null) {
                    return caseError(caseResult, "case parameters invalid: " + compiled.report().issues, started);
                }
                effective = compiled.rule();
            }

            var projectOverride = testCase.projectConfig();
            // Each project setting falls back on its own: with no projectConfig, or with null or
            // empty sourceRoots, the roots are [src]; a null level gives 17, and a null encoding
            // gives UTF-8.
            List<String> sourceRoots = projectOverride != null
                    && projectOverride.sourceRoots() != null && !projectOverride.sourceRoots().isEmpty()
                    ? projectOverride.sourceRoots() : List.of("src");
            // Charset.forName throws for an unknown encoding name, and the catch below turns that
            // into an ERROR case such as "UnsupportedCharsetException: ...".
            var contextBuilder = JavaProjectContext.builder(fixtureRoot)
                    .sourceLevel(projectOverride != null && projectOverride.sourceLevel() != null
                            ? projectOverride.sourceLevel() : "17")
                    .encoding(Charset.forName(projectOverride != null && projectOverride.encoding() != null
                            ? projectOverride.encoding() : "UTF-8"))
                    // Bindings are resolved unless the case explicitly turns them off.
                    .resolveBindings(projectOverride == null || projectOverride.resolveBindings() == null
                            || projectOverride.resolveBindings());
            // Source roots are relative paths; the same list is reused for XHTML bean sources and
            // for the base context.
            sourceRoots.forEach(root -> contextBuilder.sourceRoot(Path.of(root)));
            var projectContext = contextBuilder.build();

            var fixture = SourceText.read(testCase.file(), fixtureFile, projectContext.defaultEncoding());
            // The hash is keyed by project/file, so two cases that read the same fixture write the
            // same key.
            inputDigests.put("fixture:" + testCase.project() + "/" + testCase.file(),
                    "sha256:" + fixture.contentHash());

            // Pick the analyzer by the fixture's file type.
            String analysisFailure = null;
            // extras stays empty for Java fixtures; the XHTML and mapper branches replace it with
            // their analysis results, keyed by class, for the executor.
            Map<Class<?>, Object> extras = Map.of();
            JavaFileFacts facts;
            // XHTML is tested first, so if a name passed both tests, the page branch would take it
            // rather than the mapper branch.
            if (XhtmlAnalyzer.isXhtml(testCase.file())) {
                // Cases that set any of these selectors fail as ERROR before any analysis runs.
                if (testCase.selectMethod() != null || testCase.selectMember() != null
                        || testCase.base() != null) {
                    return caseError(caseResult,
                            "selectMethod, selectMember and base do not apply to XHTML cases", started);
                }
                var xhtml = XhtmlAnalyzer.analyze(fixture);
                // The Java sources and faces configs of the whole fixture project feed the bean
                // index, and each one's hash joins the digests, so the report lists every file
                // that can affect the result.
                var javaSources = XhtmlSupport.javaSources(fixtureRoot,
                        sourceRoots.stream().map(Path::of).toList(),
                        projectContext.defaultEncoding());
                var facesConfigs = XhtmlSupport.facesConfigs(fixtureRoot);
                javaSources.forEach(s -> inputDigests.put(
                        "fixture:" + testCase.project() + "/" + s.path(),
                        "sha256:" + s.contentHash()));
                facesConfigs.forEach(s -> inputDigests.put(
                        "fixture:" + testCase.project() + "/" + s.path(),
                        "sha256:" + s.contentHash()));
                var pages = new ArrayList<PageVariables.Page>();
                // Every page in the project is collected for page variables; the one at the case
                // file's path uses the text already read as the fixture.
                for (var page : XhtmlSupport.xhtmlSources(fixtureRoot, projectContext.defaultEncoding())) {
                    inputDigests.put("fixture:" + testCase.project() + "/" + page.path(),
                            "sha256:" + page.contentHash());
                    pages.add(PageVariables.page(page.path(),
                            page.path().equals(testCase.file()) ? fixture.text() : page.text()));
                }
                // The page's resource facts act as the file facts the executor scopes and runs on.
                facts = XhtmlSupport.resourceFacts(xhtml);
                extras = Map.of(
                        XhtmlFacts.class, xhtml,
                        BeanIndex.class, BeanIndexer.build(
                                javaSources, facesConfigs, projectContext.sourceLevel()),
                        PageVariables.class, PageVariables.of(pages));
            } else if (MapperAnalyzer.isXml(testCase.file())) {
                if (testCase.selectMethod() != null || testCase.selectMember() != null
                        || testCase.base() != null) {
                    return caseError(caseResult,
                            "selectMethod, selectMember and base do not apply to mapper XML cases", started);
                }
                if (ReviewableFiles.mapperDialect(fixture.text()) == null) {
                    // Reviews leave out XML files that are no mapper, so such
                    // fixtures are not testable either.
                    return caseError(caseResult,
                            "the fixture is no MyBatis or iBatis mapper; reviews leave such XML files out",
                            started);
                }
                // The mapper facts feed the generic resource facts and also go unchanged into
                // extras for the detector.
                var mapperFacts = MapperAnalyzer.analyze(fixture);
                facts = MapperAnalyzer.resourceFacts(mapperFacts);
                extras = Map.of(MapperFacts.class, mapperFacts);
            } else {
                // The JDT analysis receives a list holding only the fixture; a missing facts entry
                // for the case's path leads to execution FAILED, with whatever failure text is
                // recorded for that path.
                var jdtResult = new JdtAnalyzer().analyze(projectContext, List.of(fixture),
                        CancelToken.none());
                facts = jdtResult.files().get(testCase.file());
                analysisFailure = jdtResult.failures().get(testCase.file());
            }
            var rawFindings = new ArrayList<Finding>();
            String execution;
            var coverageIssues = new ArrayList<String>();
            var coverageNotes = new ArrayList<String>();
            // A failed analysis does not end the case: execution is FAILED, the message carries
            // the analyzer's failure text, and compare still runs, so a case that expects FAILED
            // can pass, and analysisQuality is compared against UNAVAILABLE.
            if (facts == null) {
                execution = "FAILED";
                caseResult.message = analysisFailure;
            } else {
                // Scope the case to one member when it says so, like a
                // partial review of that member.
                String selected = select(facts, testCase);
                if (selected.startsWith("!")) {
                    return caseError(caseResult, selected.substring(1), started);
                }
                // An empty selection keeps the whole file's facts.
                JavaFileFacts scoped = selected.isEmpty() ? facts : FactsScope.member(facts, selected);
                JavaFileFacts baseScoped = null;
                ReviewMode mode = ReviewMode.SINGLE;
                if (testCase.base() != null) {
                    // Analyze the base revision for a baseline case.
                    Path baseRoot = packageRoot.resolve(testCase.base().project()).normalize();
                    Path baseFile = baseRoot.startsWith(packageRoot.toAbsolutePath().normalize())
                            ? RulePackageLoader.resolveInside(baseRoot, testCase.base().file(), caseIssues)
                            : null;
                    if (baseFile == null) {
                        return caseError(caseResult,
                                "base fixture not found: " + testCase.base().project()
                                        + "/" + testCase.base().file(), started);
                    }
                    // The base context copies source level, encoding and binding setting from the
                    // fixture context, so both revisions are analyzed alike.
                    var baseContextBuilder = JavaProjectContext.builder(baseRoot)
                            .sourceLevel(projectContext.sourceLevel())
                            .encoding(projectContext.defaultEncoding())
                            .resolveBindings(projectContext.resolveBindings());
                    sourceRoots.forEach(root -> baseContextBuilder.sourceRoot(Path.of(root)));
                    // The base bytes are decoded under the case's file path, not the base file's,
                    // so the lookup by testCase.file() below finds them; the revision label
                    // defaults to BASE.
                    var baseSource = SourceText.decode(testCase.file(), Files.readAllBytes(baseFile),
                            projectContext.defaultEncoding(), SourceText.Origin.SVN_REVISION,
                            testCase.base().revision() == null ? "BASE" : testCase.base().revision());
                    inputDigests.put("fixture:" + testCase.base().project()
                            + "/" + testCase.base().file(), "sha256:" + baseSource.contentHash());
                    var baseResult = new JdtAnalyzer().analyze(baseContextBuilder.build(),
                            List.of(baseSource), CancelToken.none());
                    var baseFacts = baseResult.files().get(testCase.file());
                    if (baseFacts == null) {
                        return caseError(caseResult, "base fixture could not be parsed", started);
                    }
                    // If the selected member is absent from the base facts, the whole base file
                    // serves as the baseline instead of ending the case.
                    baseScoped = selected.isEmpty() || baseFacts.member(selected).isEmpty()
                            ? baseFacts : FactsScope.member(baseFacts, selected);
                    // A base switches the run to SVN_REVISIONS mode; without one it stays SINGLE,
                    // with no baseline facts.
                    mode = ReviewMode.SVN_REVISIONS;
                }
                // Only the rule under test executes.
                var snapshot = new RuleSnapshot(List.of(effective), List.of(), null, null);
                // The context names only this rule's id; the outcome's notes and issues are copied
                // below as plain codes for the expectations.
                var fileOutcome = new RuleExecutor().execute(snapshot, scoped, baseScoped,
                        ChangedLines.ALL,
                        new RuleExecutor.Context(mode, "zh",
                                projectContext.sourceLevel(), Set.of(effective.id()), 30_000L),
                        new RuleExecutor.Health(), CancelToken.none(), extras);
                for (var note : fileOutcome.notes()) {
                    coverageNotes.add(note.code);
                }
                // Runs are matched by the packaged id; with no run for it, the rule never executed
                // and the case becomes SKIPPED. Executor statuses map to COMPLETED, PARTIAL or
                // FAILED, and any other status to SKIPPED.
                var run = fileOutcome.runs().stream()
                        .filter(r -> r.ruleId().equals(packaged.id()))
                        .findFirst().orElse(null);
                execution = run == null ? "SKIPPED" :
                        switch (run.status()) {
                            case EXECUTED -> "COMPLETED";
                            case PARTIAL -> "PARTIAL";
                            case FAILED, TIMEOUT, CIRCUIT_OPEN -> "FAILED";
                            default -> "SKIPPED";
                        };
                rawFindings.addAll(fileOutcome.findings());
                // findingCount is the EFFECTIVE number, suppressedCount the
                // accepted ones.
                SuppressionApplier.apply(rawFindings, scoped,
                        FileSuppressions.Loaded.EMPTY, null, LocalDate.now(),
                        EngineMessages.forLocale("zh"));
                for (var issue : fileOutcome.issues()) {
                    coverageIssues.add(issue.code);
                }
                // analysisQuality is recorded only when facts exist; compare uses UNAVAILABLE when
                // they do not.
                caseResult.actual.put("analysisQuality", facts.quality().name());
            }
            // Counts are read from the findings after suppression has been applied: effective ones
            // give findingCount, active suppressions give suppressedCount, and rawFindingCount
            // counts all of them.
            List<Finding> effectiveFindings = rawFindings.stream()
                    .filter(f -> f.effective).toList();
            long acceptedCount = rawFindings.stream()
                    .filter(f -> f.suppression != null && f.suppression.isActive()).count();
            caseResult.actual.put("execution", execution);
            caseResult.actual.put("findingCount", effectiveFindings.size());
            caseResult.actual.put("rawFindingCount", rawFindings.size());
            caseResult.actual.put("suppressedCount", (int) acceptedCount);
            caseResult.actual.put("coverageIssues", coverageIssues);
            caseResult.actual.put("notes", coverageNotes);

            // A skipped run returns before compare, so its expectations are never checked and the
            // case cannot pass.
            if (execution.equals("SKIPPED")) {
                caseResult.status = RuleTestReport.CaseStatus.SKIPPED;
                caseResult.message = "the rule did not execute on this case;"
                        + " skipped cases never count as passed";
                caseResult.durationMs = ms(started);
                return caseResult;
            }

            var expectation = testCase.expect();
            // Finding details are checked against the first effective finding, falling back on the
            // first raw one and then on null; e.g. with a single suppressed finding, its indices
            // are the ones compared.
            compare(expectation, caseResult, effectiveFindings.isEmpty() ?
                            (rawFindings.isEmpty() ? null : rawFindings.get(0)) : effectiveFindings.get(0),
                    execution, effectiveFindings.size(), rawFindings.size(), (int) acceptedCount,
                    coverageIssues, facts);
            // Every expected note must appear among the reported note codes; extra reported notes
            // are allowed.
            if (expectation.notes() != null) {
                caseResult.expected.put("notes", expectation.notes());
                for (String expectedNote : expectation.notes()) {
                    if (!coverageNotes.contains(expectedNote)) {
                        caseResult.differences.add("note " + expectedNote + " expected but not reported"
                                + " (reported: " + coverageNotes + ")");
                    }
                }
            }
            // Status follows from the differences alone, so an expected FAILED execution still
            // yields PASSED.
            caseResult.status = caseResult.differences.isEmpty() ? RuleTestReport.CaseStatus.PASSED
                    : RuleTestReport.CaseStatus.FAILED;
        } catch (IOException | RuntimeException exception) {
            // Any IO or runtime failure, such as an unknown encoding, becomes an ERROR case named
            // by the exception's simple class name and message.
            return caseError(caseResult, exception.getClass().getSimpleName()
                    + ": " + exception.getMessage(), started);
        }
        caseResult.durationMs = ms(started);
        return caseResult;
    }

    /**
     * Resolve a case selector to a member signature: returns
     * {@code "!reason"} on an unknown member signature or an ambiguous
     * method name, the empty string when the case selects no member,
     * and the member signature otherwise.
     */
    static String select(JavaFileFacts facts, TestSuiteDefinition.TestCase testCase) {
        // selectMember wins when both selectors are set.
        if (testCase.selectMember() != null) {
            return facts.member(testCase.selectMember())
                    .map(MemberFact::signature)
                    .orElse("!no member with signature " + testCase.selectMember());
        }
        if (testCase.selectMethod() != null) {
            // e.g. selectMethod save with two overloads returns "!selectMethod 'save' matches 2
            // members; ...", and a name with no match reports matches 0.
            var matches = facts.membersNamed(testCase.selectMethod());
            if (matches.size() != 1) {
                return "!selectMethod '" + testCase.selectMethod() + "' matches " + matches.size()
                        + " members; use selectMember with the full signature";
            }
            return matches.get(0).signature();
        }
        return "";
    }

    private static void compare(TestSuiteDefinition.Expectation expectation,
                                RuleTestReport.CaseResult caseResult,
                                Finding actual, String execution, int findings, int rawFindings,
                                int suppressed, List<String> coverageIssues,
                                JavaFileFacts facts) {
        // Execution is always compared; the counts below are compared only when the expectation
        // sets them.
        caseResult.expected.put("execution", expectation.execution());
        check(caseResult, "execution", expectation.execution(), execution);
        if (expectation.findingCount() != null) {
            caseResult.expected.put("findingCount", expectation.findingCount());
            check(caseResult, "findingCount", expectation.findingCount(), findings);
        }
        if (expectation.rawFindingCount() != null) {
            caseResult.expected.put("rawFindingCount", expectation.rawFindingCount());
            check(caseResult, "rawFindingCount", expectation.rawFindingCount(), rawFindings);
        }
        if (expectation.suppressedCount() != null) {
            caseResult.expected.put("suppressedCount", expectation.suppressedCount());
            check(caseResult, "suppressedCount", expectation.suppressedCount(), suppressed);
        }
        if (expectation.analysisQuality() != null) {
            caseResult.expected.put("analysisQuality", expectation.analysisQuality());
            check(caseResult, "analysisQuality", expectation.analysisQuality(),
                    facts == null ? "UNAVAILABLE" : facts.quality().name());
        }
        // Each expected coverage issue must be reported; reported issues beyond them do not count
        // as differences.
        if (expectation.coverageIssues() != null) {
            caseResult.expected.put("coverageIssues", expectation.coverageIssues());
            for (String requiredIssue : expectation.coverageIssues()) {
                if (!coverageIssues.contains(requiredIssue)) {
                    caseResult.differences.add("coverage issue " + requiredIssue + " expected but not reported"
                            + " (reported: " + coverageIssues + ")");
                }
            }
        }
        // Finding details are checked only when the expectation asks for one of them; a missing
        // finding then gives one difference and skips the detail checks.
        boolean needsFinding = expectation.primaryElementIndex() != null
                || expectation.relatedElementIndices() != null
                || expectation.businessVerdict() != null
                || expectation.evidence() != null;
        if (!needsFinding) {
            return;
        }
        if (actual == null) {
            caseResult.differences.add("expected finding details but no finding was produced");
            return;
        }
        if (expectation.primaryElementIndex() != null) {
            caseResult.expected.put("primaryElementIndex", expectation.primaryElementIndex());
            caseResult.actual.put("primaryElementIndex", actual.primaryElementIndex);
            check(caseResult, "primaryElementIndex",
                    expectation.primaryElementIndex(), actual.primaryElementIndex);
        }
        if (expectation.relatedElementIndices() != null) {
            caseResult.expected.put("relatedElementIndices", expectation.relatedElementIndices());
            caseResult.actual.put("relatedElementIndices", actual.relatedElementIndices);
            check(caseResult, "relatedElementIndices",
                    expectation.relatedElementIndices(), actual.relatedElementIndices);
        }
        // String.valueOf makes a null verdict compare as the text "null".
        if (expectation.businessVerdict() != null) {
            check(caseResult, "businessVerdict",
                    expectation.businessVerdict(), String.valueOf(actual.businessVerdict));
        }
        if (expectation.evidence() != null) {
            // Keys are matched exactly against the finding's own evidence.
            JsonNode actualTree = JSON.valueToTree(actual.evidence);
            Map<String, Object> shown = new LinkedHashMap<>();
            var evidenceFields = expectation.evidence().fields();
            while (evidenceFields.hasNext()) {
                var expectedField = evidenceFields.next();
                var actualField = actualTree.get(expectedField.getKey());
                // shown records what the finding held for each expected key, or null when absent,
                // so the report shows both sides.
                shown.put(expectedField.getKey(), actualField);
                if (actualField == null || !jsonEquals(actualField, expectedField.getValue())) {
                    caseResult.differences.add("evidence." + expectedField.getKey()
                            + ": expected " + expectedField.getValue()
                            + " but was " + actualField);
                }
            }
            // The expected evidence is stored in the report as a plain Map.
            caseResult.expected.put("evidence", JSON.convertValue(expectation.evidence(), Map.class));
            caseResult.actual.put("evidence", shown);
        }
    }

    /**
     * Equality for evidence matching: numbers compare by VALUE so
     * {@code 2} matches an actual {@code 2.0} (ObjectNode.equals is NOT
     * numeric-aware — DoubleNode(2.0).equals(IntNode(2)) is false).
     */
    static boolean jsonEquals(JsonNode actual, JsonNode expected) {
        // compareTo ignores scale, which BigDecimal.equals would not.
        if (actual.isNumber() && expected.isNumber()) {
            return actual.decimalValue().compareTo(expected.decimalValue()) == 0;
        }
        // Arrays must match element by element in order, so [1,2] does not equal [2,1].
        if (actual.isArray() && expected.isArray()) {
            if (actual.size() != expected.size()) {
                return false;
            }
            for (int i = 0; i < actual.size(); i++) {
                if (!jsonEquals(actual.get(i), expected.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Objects need the same size, and every actual key must appear in expected with an equal
        // value, so neither side may hold extra keys.
        if (actual.isObject() && expected.isObject()) {
            if (actual.size() != expected.size()) {
                return false;
            }
            var names = actual.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                if (!expected.has(name) || !jsonEquals(actual.get(name), expected.get(name))) {
                    return false;
                }
            }
            return true;
        }
        // Strings, booleans, nulls and mixed node kinds fall back on plain node equality, so a
        // number never equals a string such as "2".
        return actual.equals(expected);
    }

    private static void check(RuleTestReport.CaseResult caseResult, String field, Object expected, Object actual) {
        // Comparing text forms lets an Integer 3 match a Long 3, and an enum match its name.
        if (!String.valueOf(expected).equals(String.valueOf(actual))) {
            caseResult.differences.add(field + ": expected " + expected + " but was " + actual);
        }
    }

    /**
     * Marks the case ERROR and stamps its duration; callers return its result directly.
     */
    private static RuleTestReport.CaseResult caseError(RuleTestReport.CaseResult caseResult,
                                                       String message, long started) {
        caseResult.status = RuleTestReport.CaseStatus.ERROR;
        caseResult.message = message;
        caseResult.durationMs = ms(started);
        return caseResult;
    }

    /**
     * Records one suite-level error entry and sets errorCount to 1 and passed to false; no case
     * runs after it.
     */
    private static RuleTestReport error(RuleTestReport report, String message, long started) {
        var caseResult = new RuleTestReport.CaseResult();
        caseResult.id = "suite";
        caseResult.status = RuleTestReport.CaseStatus.ERROR;
        caseResult.message = message;
        report.cases.add(caseResult);
        report.errorCount = 1;
        report.passed = false;
        report.durationMs = ms(started);
        return report;
    }

    /**
     * Hashes the raw file bytes; a read failure yields "unreadable" instead of throwing.
     */
    private static String fileDigest(Path path) {
        try {
            return "sha256:" + CanonicalJson.sha256Hex(Files.readAllBytes(path));
        } catch (IOException exception) {
            return "unreadable";
        }
    }

    /**
     * Whole milliseconds, truncated, so a case that takes 0.9 ms reports 0.
     */
    private static long ms(long started) {
        return (System.nanoTime() - started) / 1_000_000;
    }

    /**
     * Returns the registry passed to the constructor, the same instance the compiler was built
     * from.
     */
    public DetectorRegistry registry() {
        return registry;
    }
}
