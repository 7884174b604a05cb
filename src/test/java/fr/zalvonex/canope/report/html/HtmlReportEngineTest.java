/*
 * Each test runs the HTML engine on a template given as a string, a `File` or an `InputStream`,
 * and compares the exact text written into a `StringBuilder`. The expected strings show the rules
 * being checked: placeholder values are HTML-escaped while template text stays verbatim, tables
 * and images replace the placeholder's whole line, and every written line ends with the platform
 * line separator.
 */
package fr.zalvonex.canope.report.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fr.zalvonex.canope.report.ReportItem;
import fr.zalvonex.canope.report.reportitems.ImagesReportItem;
import fr.zalvonex.canope.report.reportitems.MultipleReportItem;
import fr.zalvonex.canope.report.reportitems.ReportTableModel;
import fr.zalvonex.canope.report.reportitems.StringReportItem;
import fr.zalvonex.canope.report.reportitems.TableReportItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlReportEngineTest {

    /**
     * Output lines end with the platform separator even when the template uses "\n" or has no
     * final newline, so expectations are built with this constant.
     */
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The string constructor treats its argument as the template text itself, not as a path.
     */
    private static String generate(String template, ReportItem<?>... items) {
        StringBuilder out = new StringBuilder();
        new HtmlReportEngine(template, out).generate(Arrays.asList(items));
        return out.toString();
    }

    @Test
    public void replacesTextEscapedFromEachTemplateSource() throws Exception {
        String template = "<h1>{{title}}</h1>\n<p>kept & as is</p>\n";
        List<ReportItem<?>> items = Arrays.<ReportItem<?>>asList(new StringReportItem("title", "<a href=\"x\">'R&D'</a>"));
        // The value has <, >, ", ' and & escaped, while the literal & in the second template line
        // passes through unescaped.
        String expected = "<h1>&lt;a href=&quot;x&quot;&gt;&#39;R&amp;D&#39;&lt;/a&gt;</h1>" + NL + "<p>kept & as is</p>" + NL;

        assertEquals(expected, generate(template, items.get(0)));

        // The file and stream sources must give exactly the same output as the string template;
        // both are written and read as UTF-8.
        File file = tmp.newFile("t.html");
        Files.write(file.toPath(), template.getBytes(StandardCharsets.UTF_8));
        StringBuilder fromFile = new StringBuilder();
        new HtmlReportEngine(file, fromFile).generate(items);
        assertEquals(expected, fromFile.toString());

        StringBuilder fromStream = new StringBuilder();
        new HtmlReportEngine(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), fromStream).generate(items);
        assertEquals(expected, fromStream.toString());

        // Two placeholders on one line are both replaced, and a separator is added even though the
        // template has no trailing newline.
        assertEquals("A and B" + NL, generate("{{a}} and {{b}}", new StringReportItem("a", "A"), new StringReportItem("b", "B")));
    }

    @Test
    public void writesNothingForAnEmptyTemplateAndThrowsForAMissingFile() {
        // An empty template produces no output at all, not even a line separator.
        assertEquals("", generate("", new StringReportItem("a", "A")));
        try {
            // A missing template file must raise `UncheckedIOException`, from either the
            // constructor or `generate`; reaching `fail()` means nothing was thrown.
            new HtmlReportEngine(new File(tmp.getRoot(), "missing.html"), new StringBuilder()).generate(Collections.<ReportItem<?>>emptyList());
            fail();
        } catch (UncheckedIOException expected) {
        }
    }

    @Test
    public void writesTablesWithOptionalHeadersAndWidth() {
        // The header "A<B" and the cell "x&y" are expected escaped, the null cell as an empty
        // `<td>`, and fillWidth true as `style="width:100%"`.
        ReportTableModel withHeaders = new ReportTableModel(Arrays.asList("A<B"),
                Arrays.<List<?>>asList(Arrays.asList("x&y"), Arrays.asList((Object) null)), true);
        ReportTableModel plain = new ReportTableModel(Collections.<String>emptyList(),
                Arrays.<List<?>>asList(Arrays.asList(1, 2)), false);

        // The table replaces the whole template line.
        assertEquals("<table style=\"width:100%\"><thead><tr><th>A&lt;B</th></tr></thead><tbody>"
                + "<tr><td>x&amp;y</td></tr><tr><td></td></tr></tbody></table>" + NL,
                generate("<div>{{t}}</div>", new TableReportItem("t", withHeaders)));
        // With no headers the `<thead>` is left out entirely, and numbers are written as their
        // plain text.
        assertEquals("<table><tbody><tr><td>1</td><td>2</td></tr></tbody></table>" + NL,
                generate("{{t}}", new TableReportItem("t", plain)));
    }

    @Test
    public void writesOneImgTagPerFileUnderTheImageFolder() {
        // Only the file name is kept: "/tmp/a.jpg" becomes "imgs" + separator + "a.jpg", with
        // "imgs" as the default folder.
        ImagesReportItem pics = new ImagesReportItem("pics", Arrays.asList(new File("/tmp/a.jpg"), new File("b.png")));
        assertEquals("<img src=\"imgs" + File.separator + "a.jpg\"/><img src=\"imgs" + File.separator + "b.png\"/>" + NL,
                generate("{{pics}}", pics));

        StringBuilder out = new StringBuilder();
        HtmlReportEngine engine = new HtmlReportEngine("{{pics}}", out);
        // `setImgDir` must be called before `generate` to replace the "imgs" prefix.
        engine.setImgDir("pics");
        engine.generate(Arrays.<ReportItem<?>>asList(pics));
        assertEquals("<img src=\"pics" + File.separator + "a.jpg\"/><img src=\"pics" + File.separator + "b.png\"/>" + NL, out.toString());
    }

    @Test
    public void writesEachPartOfAMultipleItemInTurn() {
        MultipleReportItem multiple = new MultipleReportItem("m");
        multiple.addReportItem(new StringReportItem("a", "One & two"));
        multiple.addReportItem(new TableReportItem("t", new ReportTableModel(Collections.<String>emptyList(),
                Arrays.<List<?>>asList(Arrays.asList("c")), false)));
        multiple.addReportItem(new ImagesReportItem("i", new File("p.jpg")));
        multiple.addReportItem(new StringReportItem("b", "Three"));

        // The text "before" and "after" is dropped because the item replaces the whole line. Each
        // string part becomes a span, then `<br/>`, then a separator. Tables and images get no
        // line break. The final separator ends the template line.
        assertEquals("<span>One &amp; two</span><br/>" + NL
                + "<table><tbody><tr><td>c</td></tr></tbody></table>"
                + "<img src=\"imgs" + File.separator + "p.jpg\"/>"
                + "<span>Three</span><br/>" + NL + NL,
                generate("before {{m}} after", multiple));
    }
}
