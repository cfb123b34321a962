import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.validation.RuleCatalog;

import java.nio.file.Path;

/**
 * The library's example, run as a single source file after {@code mvn -B package}:
 * {@code java -cp "target/classes:target/lib/*" examples/Validate.java catalog rules}.
 */
public class Validate {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Validate catalog <package>");
            System.exit(2);
        }
        var registry = DetectorRegistry.builtIn();
        switch (args[0]) {
            case "catalog" -> System.out.print(new RuleCatalog(registry)
                    .markdown(Path.of(args[1]), "examples/Validate.java catalog " + args[1]));
            default -> {
                System.err.println("unknown job: " + args[0]);
                System.exit(2);
            }
        }
    }
}
