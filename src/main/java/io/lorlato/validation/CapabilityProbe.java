/*
 * Runs a fresh JdtAnalyzer over the given sources with the caller's project context and condenses
 * the result into a Report. probe walks every analyzed file once. On that pass it counts array
 * initializers, array elements that carry a read, and reads per AnalysisQuality, and it folds file
 * qualities into the worst one. Those tallies decide which capability ids go to verified and which
 * to notVerified, and they add notes after the analyzer's own environment notes.
 * Report.identityWorks only looks at the verified list, so it always agrees with probe's decision.
 */
package io.lorlato.validation;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.java.JdtAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.ReadFact;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Checks whether the configured analysis actually delivers the capabilities it
 * advertises, by running the configuration's own analyzer over the given sources.
 * It reports aggregated files, array initializers, read identities by quality and
 * notes on suspicious environments (e.g. many reads without identity).
 */
public final class CapabilityProbe {

    /**
     * files is the number of sources handed in, parsed the number of files the analyzer returned
     * facts for, and failed the number of analyzer failures.
     */
    public record Report(
            String sourceLevel,
            String systemLibrary,
            boolean bindingsRequested,
            int files,
            int parsed,
            int failed,
            AnalysisQuality worstQuality,
            int arrayInitializers,
            Map<AnalysisQuality, Integer> readIdentities,
            List<String> verified,
            List<String> notVerified,
            List<String> notes) {

        /** Do resolved symbol bindings reach the facts? */
        public boolean identityWorks() {
            // probe puts this id into verified only when at least one read is RESOLVED or
            // RECOVERED and the context asked for bindings.
            return verified.contains("java.symbol.identity.v1");
        }
    }

    public Report probe(JavaProjectContext context, List<SourceText> sources) {
        // CancelToken.none() means the probe cannot be interrupted and always runs over all
        // sources.
        JdtAnalyzer.Result result = new JdtAnalyzer().analyze(context, sources, CancelToken.none());
        Map<AnalysisQuality, Integer> reads = new EnumMap<>(AnalysisQuality.class);
        // Every quality is seeded with zero so the get calls below never unbox null and the report
        // lists all qualities, even unused ones.
        for (AnalysisQuality quality : AnalysisQuality.values()) {
            reads.put(quality, 0);
        }
        int arrays = 0;
        int elementReads = 0;
        // Stays null until the first file is seen; with no analyzed files the report substitutes
        // UNAVAILABLE.
        AnalysisQuality worst = null;
        for (JavaFileFacts file : result.files().values()) {
            worst = AnalysisQuality.worst(worst, file.quality());
            arrays += file.arrays().size();
            for (ReadFact read : file.reads()) {
                reads.merge(read.read().quality(), 1, Integer::sum);
            }
            for (ArrayInitializerFact array : file.arrays()) {
                for (ElementFact element : array.elements()) {
                    if (element.read() != null) {
                        elementReads++;
                    }
                }
            }
        }

        List<String> verified = new ArrayList<>();
        List<String> notVerified = new ArrayList<>();
        // A copy, so the notes added below do not alter the analyzer's environment.
        List<String> notes = new ArrayList<>(result.environment().notes());

        (result.files().isEmpty() ? notVerified : verified).add("java.ast.aggregation.v1");

        boolean arraysWork = arrays > 0;
        (arraysWork ? verified : notVerified).add("java.ast.array-initializer.v1");

        int identities = reads.get(AnalysisQuality.RESOLVED) + reads.get(AnalysisQuality.RECOVERED);
        // Reads with identity are not enough on their own: bindings must also have been requested
        // in the context.
        boolean identityWorks = identities > 0 && context.resolveBindings();
        (identityWorks ? verified : notVerified).add("java.symbol.identity.v1");

        // UNAVAILABLE reads do not count, so a run whose reads all lack any quality leaves the
        // reads capability unverified.
        boolean readsWork = reads.get(AnalysisQuality.SYNTAX_ONLY) > 0 || identities > 0;
        (readsWork ? verified : notVerified).add("java.symbol.reads.v1");

        if (arrays == 0) {
            notes.add("no array initializers in the probed sources; array capability not exercised");
        }
        // This note appears only when arrays exist but none of their elements is a read.
        if (elementReads == 0 && arrays > 0) {
            notes.add("array initializers contain no variable reads");
        }
        int totalReads = reads.values().stream().mapToInt(Integer::intValue).sum();
        int withoutIdentity = reads.get(AnalysisQuality.UNAVAILABLE);
        // Integer form of "more than 20%": with 3 of 14 reads unavailable, 15 > 14 adds the note,
        // while 2 of 10 gives 10 > 10 and exactly 20% stays silent.
        if (totalReads > 0 && withoutIdentity * 5 > totalReads) {
            notes.add("more than 20% of reads have no identity: check class path, source roots and JDK configuration");
        }

        return new Report(
                context.sourceLevel(),
                result.environment().systemLibrary(),
                context.resolveBindings(),
                sources.size(),
                result.files().size(),
                result.failures().size(),
                worst == null ? AnalysisQuality.UNAVAILABLE : worst,
                arrays,
                reads,
                verified,
                notVerified,
                notes);
    }
}
