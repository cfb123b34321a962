package io.lorlato.analysis.xhtml;

import java.util.Map;
import java.util.Set;

/** Managed bean names and the properties (and public methods) EL can reach on each. */
public final class BeanIndex {
    private final Map<String, Set<String>> beans;

    BeanIndex(Map<String, Set<String>> beans) {
        this.beans = beans;
    }

    public boolean has(String bean) {
        return beans.containsKey(bean);
    }

    public Set<String> properties(String bean) {
        return beans.getOrDefault(bean, Set.of());
    }
}
