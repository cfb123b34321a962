package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One warning of a rule on a file. */
public final class Finding {
    public String id;
    public String ruleId;
    public String path;
    public int line;
    public String severity;
    public String confidence;
    public String message;
    public String containerSignature;
    public Integer primaryElementIndex;
    public List<Integer> relatedElementIndices;
    public String businessVerdict;
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
    /** Id of the finding this one was merged into, or null. */
    public String mergedInto;
    public boolean effective = true;
    public Suppression suppression;

    public static final class EvidenceSource {
        public String ruleId;
    }

    public static final class Suppression {
        public String reason;
        public String until;
        public boolean active;
        public String note;

        public boolean isActive() {
            return active;
        }
    }
}
