/*
 * Parses each source with Eclipse JDT and turns it into a JavaFileFacts holding declared members
 * with line spans, array initializers with their elements, variable reads, comments and error
 * problems. The public analyze checks the source roots, then parses each source on its own. A
 * runtime failure is recorded under the file's path and the loop carries on, while cancellation
 * stops the loop before the next file. The Collector visitor keeps a stack of member signatures,
 * so each array and read is tied to the innermost enclosing type, method or field. The file's
 * quality is folded with AnalysisQuality.worst over the quality of every read.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.CodePatternFacts;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.ReadFact;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Java analysis with Eclipse JDT: one parser per source, bindings resolved against the running
 * JDK and the context's source roots when the context asks for them.
 */
public final class JdtAnalyzer {

    /**
     * Both maps are keyed by source path in input order. A path ends up in files or in failures; a
     * source skipped after cancellation appears in neither.
     */
    public record Result(Map<String, JavaFileFacts> files, Map<String, String> failures,
                         Environment environment) {}

    /** What the analysis ran against, and what limits it. */
    public record Environment(String systemLibrary, List<String> notes) {}

    /** Positions where a simple name is no variable: method, type, label and annotation names. */
    private static final Set<StructuralPropertyDescriptor> NOT_READS = Set.of(
            MethodInvocation.NAME_PROPERTY, SuperMethodInvocation.NAME_PROPERTY,
            SimpleType.NAME_PROPERTY, QualifiedType.NAME_PROPERTY, NameQualifiedType.NAME_PROPERTY,
            LabeledStatement.LABEL_PROPERTY, BreakStatement.LABEL_PROPERTY,
            ContinueStatement.LABEL_PROPERTY, MemberValuePair.NAME_PROPERTY,
            ExpressionMethodReference.NAME_PROPERTY, TypeMethodReference.NAME_PROPERTY,
            SuperMethodReference.NAME_PROPERTY, MarkerAnnotation.TYPE_NAME_PROPERTY,
            NormalAnnotation.TYPE_NAME_PROPERTY, SingleMemberAnnotation.TYPE_NAME_PROPERTY,
            ThisExpression.QUALIFIER_PROPERTY, SuperFieldAccess.QUALIFIER_PROPERTY,
            SuperMethodInvocation.QUALIFIER_PROPERTY);

    /**
     * Roots that exist become the JDT source path that bindings resolve against; missing ones only
     * add a note, which is returned in the Environment.
     */
    public Result analyze(JavaProjectContext context, List<SourceText> sources, CancelToken token) {
        var notes = new ArrayList<String>();
        var sourcePath = new ArrayList<String>();
        for (Path root : context.sourceRoots()) {
            Path dir = context.root().resolve(root).normalize();
            if (Files.isDirectory(dir)) {
                sourcePath.add(dir.toString());
            } else {
                notes.add("source root does not exist: " + root);
            }
        }
        if (!context.resolveBindings()) {
            notes.add("bindings off: reads are syntax only and carry no identity");
        }
        var files = new LinkedHashMap<String, JavaFileFacts>();
        var failures = new LinkedHashMap<String, String>();
        for (SourceText source : sources) {
            // Cancellation is checked only between files, so files already analysed are still
            // returned.
            if (token.isCancelled()) break;
            try {
                files.put(source.path(), analyze(context, sourcePath, source));
            } catch (RuntimeException e) {
                failures.put(source.path(), String.valueOf(e));
            }
        }
        // Names the JDK this process runs on; with bindings on, the parser includes this VM's boot
        // classpath, so JDK types resolve against it.
        String systemLibrary = "JDK " + Runtime.version() + " (" + System.getProperty("java.home") + ")";
        return new Result(files, failures, new Environment(systemLibrary, notes));
    }

    /**
     * Builds one parser and adds the binding environment only when bindings are on. It then walks
     * the unit with a Collector and gathers comments, error problems and the folded quality.
     */
    private static JavaFileFacts analyze(JavaProjectContext context, List<String> sourcePath,
                                         SourceText source) {
        ASTParser parser = parser(context.sourceLevel(), source);
        if (context.resolveBindings()) {
            // JDT expects one encoding per source path entry, so the context's default encoding is
            // repeated to match the length of sourcePath.
            String[] encodings = sourcePath.stream().map(p -> context.defaultEncoding().name())
                    .toArray(String[]::new);
            // Empty classpath, the existing roots as source path, their encodings, and true to
            // include the running VM's boot classpath.
            parser.setEnvironment(new String[0], sourcePath.toArray(String[]::new), encodings, true);
            // Binding resolution from a char[] source needs a unit name; here it is the path with
            // a leading slash, e.g. /src/shop/Prices.java.
            parser.setUnitName("/" + source.path());
            parser.setResolveBindings(true);
            // Recovery lets JDT return bindings for code that does not fully compile; the
            // collector marks reads through such bindings as RECOVERED.
            parser.setBindingsRecovery(true);
        }
        var unit = (CompilationUnit) parser.createAST(null);
        var collector = new Collector(unit, source.text(), context.resolveBindings());
        unit.accept(collector);

        var comments = new ArrayList<JavaFileFacts.Comment>();
        // Each line, block or Javadoc comment is kept with its start line and its exact source
        // text.
        for (Object c : unit.getCommentList()) {
            var comment = (Comment) c;
            comments.add(new JavaFileFacts.Comment(collector.line(comment), collector.text(comment)));
        }
        var problems = new ArrayList<String>();
        for (var problem : unit.getProblems()) {
            if (problem.isError()) {
                problems.add("line " + problem.getSourceLineNumber() + ": " + problem.getMessage());
            }
        }
        // Starting point for the fold below: RESOLVED with bindings, SYNTAX_ONLY without.
        AnalysisQuality quality = context.resolveBindings() ? AnalysisQuality.RESOLVED
                : AnalysisQuality.SYNTAX_ONLY;
        var qualityNotes = new ArrayList<String>();
        long unavailable = 0;
        // Every read's quality is folded in, and reads with no binding are counted for the note,
        // so three such reads give "3 reads without a binding".
        for (ReadFact read : collector.reads) {
            quality = AnalysisQuality.worst(quality, read.read().quality());
            if (read.read().quality() == AnalysisQuality.UNAVAILABLE) unavailable++;
        }
        if (!context.resolveBindings()) qualityNotes.add("bindings off");
        if (unavailable > 0) qualityNotes.add(unavailable + " reads without a binding");
        // The default package gives an empty package name.
        var pkg = unit.getPackage() == null ? "" : unit.getPackage().getName().getFullyQualifiedName();
        var types = new ArrayList<String>();
        // Only top-level types are listed; nested types appear only among the members.
        for (Object t : unit.types()) {
            types.add(((AbstractTypeDeclaration) t).getName().getIdentifier());
        }
        // The line count comes from String.lines, so a trailing newline adds no line.
        // Aggregations, calls, SQL, bindings, security and pattern sites are left empty here.
        return new JavaFileFacts(source, (int) source.text().lines().count(), pkg, types, quality, qualityNotes, problems,
                collector.members, collector.arrays, List.of(), collector.reads, List.of(), comments,
                List.of(), List.of(), CodePatternFacts.EMPTY, List.of());
    }

    /** A parser of one compilation unit at the given source level, without bindings yet. */
    public static ASTParser parser(String sourceLevel, SourceText source) {
        // The AST level is the latest JLS this JDT supports, while the compliance options below
        // set the compiler's source and compliance to sourceLevel, e.g. "17".
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(sourceLevel, options);
        parser.setCompilerOptions(options);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(source.text().toCharArray());
        return parser;
    }

    /** Walks one unit, keeping the signature of the member it is in. */
    private static final class Collector extends ASTVisitor {
        private final CompilationUnit unit;
        private final String text;
        private final boolean bindings;
        /**
         * Stack of signatures of the enclosing types, methods and fields; its top is the member
         * that new arrays and reads are attributed to.
         */
        private final Deque<String> scope = new ArrayDeque<>();
        /**
         * These three lists are read by analyze once the walk has finished.
         */
        final List<MemberFact> members = new ArrayList<>();
        final List<ArrayInitializerFact> arrays = new ArrayList<>();
        final List<ReadFact> reads = new ArrayList<>();

        Collector(CompilationUnit unit, String text, boolean bindings) {
            this.unit = unit;
            this.text = text;
            this.bindings = bindings;
        }

        /**
         * The 1-based line of the node's first character.
         */
        int line(ASTNode node) {
            return unit.getLineNumber(node.getStartPosition());
        }

        String text(ASTNode node) {
            // The exact source slice of the node; comments and element texts use it.
            return text.substring(node.getStartPosition(), node.getStartPosition() + node.getLength());
        }

        /**
         * Records the member and pushes its signature; each push is popped in the matching
         * endVisit or postVisit. The end line is the line of the last character, and Math.max
         * keeps a zero-length node on its start line.
         */
        private void enter(String signature, String name, ASTNode node) {
            members.add(new MemberFact(signature, name, line(node),
                    unit.getLineNumber(node.getStartPosition() + Math.max(node.getLength() - 1, 0))));
            scope.push(signature);
        }

        private String type() {
            // The enclosing type is the top signature with everything from '#' on removed, e.g.
            // shop.Prices#rates() gives shop.Prices. It is empty outside any type.
            return scope.isEmpty() ? "" : scope.peek().replaceAll("#.*", "");
        }

        @Override
        public boolean visit(PackageDeclaration node) {
            // Names in the package declaration are not reads, so its children are skipped.
            return false;
        }

        @Override
        public boolean visit(ImportDeclaration node) {
            // Names in imports are not reads, so their children are skipped.
            return false;
        }

        @Override
        public void preVisit(ASTNode node) {
            // Types are entered here and left in postVisit, so classes, interfaces, enums, records
            // and annotation types are all handled. A top-level type gets its package-qualified
            // name and a nested one Outer$Inner, e.g. shop.Prices$Tier. Anonymous classes are not
            // types here, so their reads go to the enclosing member.
            if (node instanceof AbstractTypeDeclaration t) {
                String name = t.getName().getIdentifier();
                String outer = type();
                String pkg = unit.getPackage() == null ? ""
                        : unit.getPackage().getName().getFullyQualifiedName() + ".";
                enter(outer.isEmpty() ? pkg + name : outer + "$" + name, name, node);
            }
        }

        @Override
        public void postVisit(ASTNode node) {
            if (node instanceof AbstractTypeDeclaration) scope.pop();
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            var parameters = new ArrayList<String>();
            for (Object p : node.parameters()) {
                var parameter = (SingleVariableDeclaration) p;
                // Generic arguments are dropped, and extra dimensions and varargs are appended. So
                // List<String> x gives List, int x[] gives int[], and String... args gives
                // String....
                parameters.add(parameter.getType().toString().replaceAll("<.*>", "")
                        + "[]".repeat(parameter.getExtraDimensions())
                        + (parameter.isVarargs() ? "..." : ""));
            }
            String name = node.getName().getIdentifier();
            // Constructors arrive here too, under the class's simple name, e.g.
            // shop.Prices#Prices().
            enter(type() + "#" + name + "(" + String.join(",", parameters) + ")", name, node);
            return true;
        }

        @Override
        public void endVisit(MethodDeclaration node) {
            scope.pop();
        }

        @Override
        public boolean visit(VariableDeclarationFragment node) {
            // Only fields become members. Local variables and lambda parameters are fragments too,
            // so endVisit must apply the same check before popping.
            if (node.getParent() instanceof FieldDeclaration) {
                String name = node.getName().getIdentifier();
                // A field signature has no parentheses, e.g. shop.Prices#BASE. Reads in its
                // initializer are attributed to it, and BASE = 100, VIP = 80 gives two members.
                enter(type() + "#" + name, name, node);
            }
            return true;
        }

        @Override
        public void endVisit(VariableDeclarationFragment node) {
            if (node.getParent() instanceof FieldDeclaration) scope.pop();
        }

        @Override
        public boolean visit(ArrayInitializer node) {
            // Each element is kept with its index, line and text. A simple or qualified name or a
            // field access also carries its read, which is null for other expressions and for
            // names that resolve to no variable.
            var elements = new ArrayList<ElementFact>();
            for (Object e : node.expressions()) {
                var element = (Expression) e;
                SymbolRead read = element instanceof Name || element instanceof FieldAccess
                        ? read(element, element instanceof FieldAccess f ? f.getName() : (Name) element)
                        : null;
                elements.add(new ElementFact(elements.size(), line(element), text(element), read));
            }
            arrays.add(new ArrayInitializerFact(scope.peek(), line(node),
                    unit.getLineNumber(node.getStartPosition() + node.getLength() - 1), elements));
            // Returning true also visits the element names, so a variable in an initializer is
            // reported both as an element read and as a ReadFact: {BASE, VIP, BASE} gives three of
            // each.
            return true;
        }

        @Override
        public boolean visit(QualifiedName node) {
            // A qualified name counts as one read of its last part; its qualifier is a type or an
            // object whose member is read.
            record(node, node.getName());
            return false;
        }

        @Override
        public boolean visit(SimpleName node) {
            // Without bindings every other simple name counts, including a type used as a call
            // target such as Math in Math.max(a, b). With bindings such a name resolves to a type
            // and is dropped.
            if (!node.isDeclaration() && !NOT_READS.contains(node.getLocationInParent())) {
                record(node, node);
            }
            return false;
        }

        private void record(Name whole, Name name) {
            // The target of a plain = is a write, not a read; compound assignments such as x += 1
            // still count, since they read x.
            if (whole.getParent() instanceof Assignment a && a.getLeftHandSide() == whole
                    && a.getOperator() == Assignment.Operator.ASSIGN) {
                return;
            }
            var read = read(whole, name);
            // A null read means the name resolves to something other than a variable, so nothing
            // is stored.
            if (read != null) reads.add(new ReadFact(scope.peek(), line(whole), read));
        }

        /** The read of a variable, null when the name resolves to something else. */
        private SymbolRead read(Expression expression, Name name) {
            // For a qualified name the identifier is its last part, e.g. VIP for Prices.VIP.
            String identifier = name.isSimpleName() ? ((SimpleName) name).getIdentifier()
                    : ((QualifiedName) name).getName().getIdentifier();
            if (!bindings) return new SymbolRead(identifier, null, AnalysisQuality.SYNTAX_ONLY);
            // Resolving the whole name lets Prices.VIP bind to the field; for a field access only
            // the name part can be resolved.
            IBinding binding = expression instanceof Name n ? n.resolveBinding() : name.resolveBinding();
            // A name with no binding is kept as an UNAVAILABLE read without identity rather than
            // dropped.
            if (binding == null) return new SymbolRead(identifier, null, AnalysisQuality.UNAVAILABLE);
            if (!(binding instanceof IVariableBinding)) return null;
            // The binding key becomes the identity, so reads of the same variable share one key.
            return new SymbolRead(identifier, binding.getKey(), binding.isRecovered()
                    ? AnalysisQuality.RECOVERED : AnalysisQuality.RESOLVED);
        }
    }
}
