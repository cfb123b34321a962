package io.lorlato.analysis.xhtml;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Names that pages define for EL: {@code var="..."} and {@code <ui:param name="...">}. */
public final class PageVariables {
    private static final Pattern VAR = Pattern.compile("\\bvar\\s*=\\s*[\"']([\\w$]+)[\"']");
    private static final Pattern PARAM = Pattern.compile("<ui:param\\b[^>]*?\\bname\\s*=\\s*[\"']([\\w$]+)[\"']");

    private final Set<String> names;

    private PageVariables(Set<String> names) {
        this.names = names;
    }

    public record Page(String path, Set<String> names) {}

    public static Page page(String path, String text) {
        var names = new TreeSet<String>();
        for (var pattern : List.of(VAR, PARAM)) {
            pattern.matcher(text).results().forEach(r -> names.add(r.group(1)));
        }
        return new Page(path, names);
    }

    public static PageVariables of(List<Page> pages) {
        var names = new TreeSet<String>();
        pages.forEach(p -> names.addAll(p.names()));
        return new PageVariables(names);
    }

    public boolean defines(String name) {
        return names.contains(name);
    }
}
