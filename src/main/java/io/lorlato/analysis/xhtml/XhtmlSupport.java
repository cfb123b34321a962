package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Collects the files a JSF page check reads: Java sources, faces-config files, pages. */
public final class XhtmlSupport {
    /** An XML comment; group 1 is its text. */
    public static final Pattern COMMENT = Pattern.compile("<!--(.*?)-->", Pattern.DOTALL);

    private XhtmlSupport() {}

    /** Every {@code .java} file under the source roots, with project-relative paths. */
    public static List<SourceText> javaSources(Path root, List<Path> sourceRoots, Charset charset) {
        var sources = new ArrayList<SourceText>();
        for (Path sourceRoot : sourceRoots) {
            sources.addAll(walk(root, root.resolve(sourceRoot), charset, n -> n.endsWith(".java")));
        }
        return sources;
    }

    /** Every {@code faces-config.xml} in the project. */
    public static List<SourceText> facesConfigs(Path root) {
        return walk(root, root, StandardCharsets.UTF_8, n -> n.equals("faces-config.xml"));
    }

    /** Every {@code .xhtml} page in the project. */
    public static List<SourceText> xhtmlSources(Path root, Charset charset) {
        return walk(root, root, charset, n -> n.endsWith(".xhtml"));
    }

    /** Facts of a markup file: its source, lines and {@code <!-- -->} comments, syntax only. */
    public static JavaFileFacts resourceFacts(XhtmlFacts facts) {
        String text = facts.source().text();
        var comments = new ArrayList<JavaFileFacts.Comment>();
        var lineOf = lines(text);
        var m = COMMENT.matcher(text);
        while (m.find()) {
            comments.add(new JavaFileFacts.Comment(lineOf.applyAsInt(m.start()), m.group(1).strip()));
        }
        return new JavaFileFacts(facts.source(), (int) text.lines().count(), "", List.of(),
                AnalysisQuality.SYNTAX_ONLY, List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), comments, List.of(), List.of(), CodePatternFacts.EMPTY, List.of());
    }

    /** Maps an offset in {@code text} to its 1-based line; the text is scanned once, not per offset. */
    public static IntUnaryOperator lines(String text) {
        int[] starts = IntStream.concat(IntStream.of(0), IntStream.range(0, text.length())
                .filter(i -> text.charAt(i) == '\n').map(i -> i + 1)).toArray();
        return offset -> {
            int i = Arrays.binarySearch(starts, offset);
            return i >= 0 ? i + 1 : -i - 1;
        };
    }

    /** The project's files, in path order, whose name passes {@code names}. */
    public static List<SourceText> walk(Path root, Path dir, Charset charset, Predicate<String> names) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            var sources = new ArrayList<SourceText>();
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                if (!names.test(file.getFileName().toString())) continue;
                String path = root.relativize(file).toString().replace('\\', '/');
                sources.add(SourceText.read(path, file, charset));
            }
            return sources;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
