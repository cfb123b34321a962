package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What a review covered: each file, the rules run on it (when traced) and the issues met. */
public final class Coverage {
    public List<FileCoverage> files = new ArrayList<>();
    public List<Issue> issues = new ArrayList<>();

    public static final class FileCoverage {
        public String path;
        public Status status;
        /** Null unless the request traced rules. */
        public List<RuleRun> rules;

        public enum Status { SCANNED, FAILED }
    }

    public static final class RuleRun {
        public String ruleId;
        public String status;
    }

    public static final class Issue {
        public String ruleId;
        public String path;
        public String code;
        public String message;

        public static Issue of(String ruleId, String path, String code, String message) {
            var issue = new Issue();
            issue.ruleId = ruleId;
            issue.path = path;
            issue.code = code;
            issue.message = message;
            return issue;
        }
    }
}
