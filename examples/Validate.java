/*
 * Command-line runner that picks a job from the first argument and runs it against the built-in
 * detector registry. The catalog job prints Markdown, and the other jobs print indented JSON. The
 * catalog, test and evaluate jobs each pass paths from the arguments to one library object. The
 * probe job builds a project context from source roots, gathers that project's Java sources, and
 * prints what the capability probe reports.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.validation.CapabilityProbe;
import io.lorlato.validation.QualityEvaluator;
import io.lorlato.validation.RuleCatalog;
import io.lorlato.validation.RuleTestRunner;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * The library's example, run as a single source file after {@code mvn -B package}:
 * {@code java -cp "target/classes:target/lib/*" examples/Validate.java catalog rules}.
 * Jobs: {@code catalog <package>}, {@code test <package>}, {@code evaluate <dataset.json> <package>},
 * {@code probe <project> [sourceRoot...]}.
 */
public class Validate {
    /**
     * Shared mapper; INDENT_OUTPUT makes every JSON result pretty-printed.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    public static void main(String[] args) throws Exception {
        // Each job needs a job name and at least one path, so fewer than two arguments exits with
        // status 2 before the registry is built.
        if (args.length < 2) {
            System.err.println("usage: Validate catalog <package> | test <package> | evaluate <dataset.json> <package> | probe <project> [sourceRoot...]");
            System.exit(2);
        }
        var registry = DetectorRegistry.builtIn();
        switch (args[0]) {
            case "catalog" -> System.out.print(new RuleCatalog(registry)
                    .markdown(Path.of(args[1]), "examples/Validate.java catalog " + args[1]));
            case "test" -> System.out.println(JSON.writeValueAsString(
                    new RuleTestRunner(registry).runPackage(Path.of(args[1]))));
            // Mind the order: args[1] is the dataset passed to evaluate, while args[2] is the
            // package the review engine is built over.
            case "evaluate" -> System.out.println(JSON.writeValueAsString(new QualityEvaluator(
                    new ReviewEngine(registry, Path.of(args[2]))).evaluate(Path.of(args[1]))));
            case "probe" -> {
                // The project path is made absolute and normalized before it becomes the context
                // root; the source roots given later stay relative to it.
                var project = Path.of(args[1]).toAbsolutePath().normalize();
                var context = JavaProjectContext.builder(project);
                // Roots come from the third argument on; with none, the single root src is used,
                // so "probe shop" analyses shop/src.
                var roots = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("src");
                roots.forEach(r -> context.sourceRoot(Path.of(r)));
                var built = context.build();
                // Sources are gathered from the built context, so they follow its copied root list
                // and its default encoding, which is UTF-8 unless set.
                var sources = XhtmlSupport.javaSources(project, built.sourceRoots(), built.defaultEncoding());
                System.out.println(JSON.writeValueAsString(new CapabilityProbe().probe(built, sources)));
            }
            default -> {
                // An unknown job exits with the same status as a usage error.
                System.err.println("unknown job: " + args[0]);
                System.exit(2);
            }
        }
    }
}
