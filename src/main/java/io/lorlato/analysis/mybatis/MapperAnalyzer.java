/*
 * Turns a MyBatis or iBatis mapper XML file into statement facts in two passes. A SAX pass records
 * the root's namespace and, for each direct child of the root that has a statement tag and an id,
 * its id, line span and character data. A regex pass over the text, with XML comments blanked,
 * finds parameter bindings. Each binding is then given to every statement whose line span contains
 * its line. resourceFacts maps the result onto JavaFileFacts, so detectors see one member per
 * statement.
 */
package io.lorlato.analysis.mybatis;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.xhtml.XhtmlFacts;
import io.lorlato.analysis.xhtml.XhtmlSupport;
import io.lorlato.api.ReviewableFiles;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParserFactory;

/** Reads the statements and their parameter bindings out of a mapper file. */
public final class MapperAnalyzer {
    /**
     * Compared with the element name as written, so prefixed or differently cased tags are not
     * statements.
     */
    private static final Set<String> STATEMENTS =
            Set.of("select", "insert", "update", "delete", "statement", "procedure", "sql");
    /**
     * Matches #{name} or ${name}; group 1 is the sign and group 2 is the name up to the first
     * comma, space or brace, so #{ id , jdbcType=INTEGER} gives # and id.
     */
    private static final Pattern MYBATIS = Pattern.compile("([#$])\\{\\s*([^},\\s]+)[^}]*\\}");
    /**
     * Matches #name# or $name$, with the backreference requiring the same sign at both ends and an
     * optional :type suffix allowed, so #user.id:INTEGER# gives # and user.id.
     */
    private static final Pattern IBATIS = Pattern.compile("([#$])([\\w.\\[\\]]+)(?::[^#$\\s]*)?\\1");

    private MapperAnalyzer() {}

    /**
     * Only the extension is checked.
     */
    public static boolean isXml(String path) {
        return path.endsWith(".xml");
    }

    public static MapperFacts analyze(SourceText source) {
        String dialect = ReviewableFiles.mapperDialect(source.text());
        // Statement elements of the root give id and line span; bindings come from the text itself,
        // with comments blanked out, so their lines are the source's.
        var spans = new ArrayList<int[]>();
        // Parallel lists indexed by statement order; namespace is a one-slot array so the
        // anonymous handler can set it.
        var ids = new ArrayList<String>();
        var sqls = new ArrayList<StringBuilder>();
        var namespace = new String[1];
        try {
            var factory = SAXParserFactory.newInstance();
            // With the external DTD and external general entities turned off, a DOCTYPE reference
            // needs no file or network access to parse.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.newSAXParser().parse(new InputSource(new StringReader(source.text())), new DefaultHandler() {
                Locator locator;
                int depth;
                boolean open;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String local, String name, Attributes attributes) {
                    // depth counts open elements: 1 is the root and 2 its direct children, so
                    // statement tags nested deeper are not statements.
                    depth++;
                    // Null when the root has no namespace attribute; it becomes the prefix of each
                    // signature.
                    if (depth == 1) namespace[0] = attributes.getValue("namespace");
                    if (depth == 2 && STATEMENTS.contains(name) && attributes.getValue("id") != null) {
                        ids.add(attributes.getValue("id"));
                        // Both ends start at the locator's line for the start tag and are widened
                        // when the element closes.
                        spans.add(new int[] {locator.getLineNumber(), locator.getLineNumber()});
                        sqls.add(new StringBuilder());
                        open = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Stays open through nested elements, so text inside them joins the
                    // statement's SQL while their tags drop out.
                    if (open) sqls.get(sqls.size() - 1).append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String local, String name) {
                    // The end line is set when a depth-2 element closes; open is cleared for every
                    // depth-2 element, whether a statement or not.
                    if (depth == 2 && open) spans.get(spans.size() - 1)[1] = locator.getLineNumber();
                    if (depth == 2) open = false;
                    depth--;
                }
            });
        } catch (Exception e) {
            // Any parse failure, such as malformed XML, becomes an IllegalArgumentException that
            // names the path.
            throw new IllegalArgumentException(source.path() + ": " + e.getMessage(), e);
        }
        // Blanking keeps offsets and line numbers those of the source, so bindings inside comments
        // are not found and a binding after a three-line comment keeps its real line.
        String text = blank(source.text());
        var lineOf = XhtmlSupport.lines(text);
        var found = new ArrayList<MapperFacts.Binding>();
        // Only the dialect "ibatis" selects the #name# form; any other value, including null, uses
        // the MyBatis form.
        Matcher m = ("ibatis".equals(dialect) ? IBATIS : MYBATIS).matcher(text);
        while (m.find()) {
            // A $ sign marks substitution; the line comes from the offset where the match starts.
            found.add(new MapperFacts.Binding(m.group(2), lineOf.applyAsInt(m.start()), m.group(1).equals("$")));
        }
        var statements = new ArrayList<MapperFacts.Statement>();
        for (int i = 0; i < ids.size(); i++) {
            int[] span = spans.get(i);
            // The span is inclusive at both ends. A binding outside every span is dropped, and a
            // line shared by two spans gives the binding to both.
            var bindings = found.stream().filter(b -> b.line() >= span[0] && b.line() <= span[1]).toList();
            // The SQL is the gathered character data with outer whitespace stripped.
            statements.add(new MapperFacts.Statement(ids.get(i), span[0], sqls.get(i).toString().strip(), bindings));
        }
        return new MapperFacts(source, dialect, namespace[0], statements);
    }

    /** Facts a detector reads: one member per statement, its SQL and bindings, and the comments. */
    public static JavaFileFacts resourceFacts(MapperFacts mapper) {
        // Starts from XhtmlSupport's facts for the same source with no XHTML content, and
        // overrides only members, SQL statements and bindings; every other component is copied
        // from it.
        var base = XhtmlSupport.resourceFacts(new XhtmlFacts(mapper.source(), List.of()));
        var members = new ArrayList<MemberFact>();
        var sql = new ArrayList<JavaFileFacts.SqlStatement>();
        var bindings = new ArrayList<JavaFileFacts.ParameterBinding>();
        for (var statement : mapper.statements()) {
            // A missing namespace gives the prefix "null", e.g. null#findUser.
            String signature = mapper.namespace() + "#" + statement.id();
            int end = statement.line() + (int) statement.sql().lines().count();
            members.add(new MemberFact(signature, statement.id(), statement.line(), end));
            sql.add(new JavaFileFacts.SqlStatement(signature, statement.line(), statement.sql()));
            for (var b : statement.bindings()) {
                bindings.add(new JavaFileFacts.ParameterBinding(signature, b.line(), b.name(), b.substitution()));
            }
        }
        return new JavaFileFacts(base.source(), base.lines(), base.packageName(), base.topLevelTypes(),
                base.quality(), base.qualityNotes(), base.problems(), members, base.arrays(),
                base.aggregations(), base.reads(), base.calls(), base.comments(), sql, bindings,
                base.patterns(), base.security());
    }

    private static String blank(String text) {
        // Every character of a comment match except a newline becomes a space, so the text length
        // is unchanged.
        return XhtmlSupport.COMMENT.matcher(text).replaceAll(m -> m.group().replaceAll("[^\n]", " "));
    }
}
