package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What to review and how; traceRules records each rule's run per file in the coverage. */
public final class ReviewRequest {
    public String requestId;
    public ReviewMode mode;
    public boolean traceRules;

    /** Settings the caller gives for the project; its source roots win over the project's own. */
    public static final class ProjectDescriptor {
        public List<String> sourceRoots = new ArrayList<>();
        public String origin;
    }
}
