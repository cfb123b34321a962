package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Result of running one rule's test suite. */
public final class RuleTestReport {
    public String ruleId;
    public String ruleVersion;
    public String suitePath;
    public Map<String, String> inputDigests = new LinkedHashMap<>();
    public List<CaseResult> cases = new ArrayList<>();
    public int passedCount;
    public int failedCount;
    public int skippedCount;
    public int errorCount;
    public boolean passed;
    public long durationMs;

    public enum CaseStatus { PASSED, FAILED, SKIPPED, ERROR }

    public static final class CaseResult {
        public String id;
        public String kind;
        public CaseStatus status;
        public String message;
        public Map<String, Object> expected = new LinkedHashMap<>();
        public Map<String, Object> actual = new LinkedHashMap<>();
        public List<String> differences = new ArrayList<>();
        public long durationMs;
    }
}
