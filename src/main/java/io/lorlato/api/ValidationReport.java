package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Outcome of loading (and testing) a rule package. */
public final class ValidationReport {
    public boolean ok = true;
    public Stage stage;
    public List<Issue> issues = new ArrayList<>();
    public List<RuleTestReport> testReports = new ArrayList<>();

    public enum Stage { LOADED, TESTED }

    public static final class Issue {
        public ErrorCode code;
        public String file;
        /** JSON pointer of the bad field, or null. */
        public String pointer;
        public String message;
    }

    public void error(ErrorCode code, String file, String pointer, String message) {
        var issue = new Issue();
        issue.code = code;
        issue.file = file;
        issue.pointer = pointer;
        issue.message = message;
        issues.add(issue);
        ok = false;
    }

    public boolean hasErrors() {
        return !issues.isEmpty();
    }
}
