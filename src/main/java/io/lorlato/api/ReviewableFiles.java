package io.lorlato.api;

import java.util.regex.Pattern;

/** Which files a review reads besides Java sources. */
public final class ReviewableFiles {
    /** The first element name after the prolog, comments and DOCTYPE. */
    private static final Pattern ROOT = Pattern.compile(
            "\\A(?:\\s|<\\?.*?\\?>|<!--.*?-->|<!DOCTYPE[^>\\[]*(?:\\[.*?\\])?\\s*>)*<([\\w:.-]+)",
            Pattern.DOTALL);

    private ReviewableFiles() {}

    /** "mybatis" for a {@code <mapper>} root, "ibatis" for a {@code <sqlMap>} root, else null. */
    public static String mapperDialect(String text) {
        var m = ROOT.matcher(text.startsWith("\uFEFF") ? text.substring(1) : text);
        if (!m.find()) return null;
        return switch (m.group(1)) {
            case "mapper" -> "mybatis";
            case "sqlMap" -> "ibatis";
            default -> null;
        };
    }
}
