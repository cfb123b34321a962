package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Collects the files a JSF page check reads: Java sources, faces-config files, pages. */
public final class XhtmlSupport {
    private XhtmlSupport() {}

    /** Every {@code .java} file under the source roots, with project-relative paths. */
    public static List<SourceText> javaSources(Path root, List<Path> sourceRoots, Charset charset) {
        var sources = new ArrayList<SourceText>();
        for (Path sourceRoot : sourceRoots) {
            sources.addAll(walk(root, root.resolve(sourceRoot), charset, n -> n.endsWith(".java")));
        }
        return sources;
    }

    /** The project's files, in path order, whose name passes {@code names}. */
    static List<SourceText> walk(Path root, Path dir, Charset charset, Predicate<String> names) {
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
