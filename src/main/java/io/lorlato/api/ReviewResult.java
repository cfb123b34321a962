package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

public final class ReviewResult {
    public List<Finding> findings = new ArrayList<>();
    public Coverage coverage = new Coverage();
}
