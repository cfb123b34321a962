package io.lorlato.engine.suppress;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.engine.EngineMessages;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Applies {@code lorlato:disable-next-line RULE reason="..." until=YYYY-MM-DD} comments (until
 * optional) and loaded entries: a suppression with a reason that has not expired makes the
 * finding not effective; any other stays inactive with a note.
 */
public final class SuppressionApplier {
    private static final Pattern COMMENT = Pattern.compile(
            "lorlato:disable-next-line\\s+(\\S+)(?:\\s+reason=\"([^\"]*)\")?(?:\\s+until=(\\d{4}-\\d{2}-\\d{2}))?");

    private SuppressionApplier() {}

    public static void apply(List<Finding> findings, JavaFileFacts facts, FileSuppressions.Loaded loaded,
                             List<Coverage.Issue> notes, LocalDate today, EngineMessages messages) {
        var entries = new ArrayList<>(loaded.entries());
        for (var comment : facts.comments()) {
            var m = COMMENT.matcher(comment.text());
            if (m.find()) {
                entries.add(new FileSuppressions.Entry(m.group(1), comment.line() + 1, m.group(2), m.group(3)));
            }
        }
        for (var finding : findings) {
            for (var entry : entries) {
                if (!entry.ruleId().equals(finding.ruleId) || entry.line() != finding.line) continue;
                var s = new Finding.Suppression();
                s.reason = entry.reason();
                s.until = entry.until();
                String code = entry.reason() == null || entry.reason().isBlank() ? "SUPPRESSION_WITHOUT_REASON"
                        : entry.until() != null && today.isAfter(LocalDate.parse(entry.until()))
                        ? "SUPPRESSION_EXPIRED" : null;
                s.active = code == null;
                finding.suppression = s;
                if (s.active) {
                    finding.effective = false;
                    continue;
                }
                s.note = messages.get(code, entry.ruleId(), entry.line(), entry.until());
                if (notes != null) notes.add(Coverage.Issue.of(entry.ruleId(), finding.path, code, s.note));
            }
        }
    }
}
