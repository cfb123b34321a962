package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/** A rule's test suite: cases over small fixture projects in the package. */
public record TestSuiteDefinition(String ruleId, String ruleVersion, List<TestCase> cases) {

    public TestSuiteDefinition {
        cases = cases == null ? List.of() : cases;
    }

    public enum Kind { POSITIVE, NEGATIVE, BOUNDARY }

    public record TestCase(String id, Kind kind, String project, String file,
                           Map<String, JsonNode> parameters, ProjectConfig projectConfig,
                           String selectMethod, String selectMember, Base base,
                           Expectation expect) {
        public TestCase {
            parameters = parameters == null ? Map.of() : parameters;
        }
    }

    /** Overrides of the fixture's project settings; null fields keep the defaults. */
    public record ProjectConfig(List<String> sourceRoots, String sourceLevel, String encoding,
                                Boolean resolveBindings) {}

    /** The base revision of the fixture file, for rules that compare two versions. */
    public record Base(String project, String file, String revision) {}

    /** What the case expects; a null field is not checked. */
    public record Expectation(String execution, Integer findingCount, Integer rawFindingCount,
                              Integer suppressedCount, String analysisQuality,
                              List<String> coverageIssues, List<String> notes,
                              Integer primaryElementIndex, List<Integer> relatedElementIndices,
                              String businessVerdict, JsonNode evidence) {}
}
