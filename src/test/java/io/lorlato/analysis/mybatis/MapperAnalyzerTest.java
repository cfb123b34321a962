/*
 * Tests how MyBatis mapper XML is read. Analysis must parse a mapper whose DOCTYPE points at an
 * unreachable DTD. The dialect is chosen from the document's real root element.
 */
package io.lorlato.analysis.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.ReviewableFiles;

import java.util.List;

import org.junit.jupiter.api.Test;

class MapperAnalyzerTest {
    @Test
    void doctypeIsReadWithoutFetchingTheDtd() {
        String text = """
                <?xml version="1.0"?>
                <!DOCTYPE mapper SYSTEM "file:///nonexistent/lorlato/mapper.dtd">
                <mapper namespace="a.M">
                  <select id="q">
                    select ${col} from t where id = #{id}
                  </select>
                </mapper>
                """;
        var facts = MapperAnalyzer.analyze(new SourceText("M.xml", text, SourceText.Origin.FILE, null, null));
        assertEquals("a.M", facts.namespace());
        assertEquals(List.of(new MapperFacts.Statement("q", 4, "select ${col} from t where id = #{id}",
                List.of(new MapperFacts.Binding("col", 5, true), new MapperFacts.Binding("id", 5, false)))),
                facts.statements());
    }

    @Test
    void dialectFollowsTheRootElement() {
        // The comment mentioning sqlMap and the DOCTYPE must be skipped, so mapper decides the
        // dialect. A mapper element nested under beans gives null.
        assertEquals("mybatis", ReviewableFiles.mapperDialect(
                "<?xml version=\"1.0\"?>\n<!-- <sqlMap> -->\n<!DOCTYPE mapper PUBLIC \"x\" \"y\">\n<mapper namespace=\"a\"/>"));
        assertEquals("ibatis", ReviewableFiles.mapperDialect("<sqlMap namespace=\"a\"></sqlMap>"));
        assertNull(ReviewableFiles.mapperDialect("<?xml version=\"1.0\"?><beans><mapper/></beans>"));
    }
}
