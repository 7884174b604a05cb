/*
 * Each test builds a small DOCX template with Apache POI, runs the DOCX engine over a list of
 * report items, then reopens the output and checks paragraphs, tables and pictures. The `generate`
 * helper puts every test through the same steps: write the template, set the styling, generate,
 * read the output back. The `TemporaryFolder` rule gives each test a fresh directory, so template
 * and output never collide across tests.
 */
package fr.zalvonex.canope.report.docx;

import static org.junit.Assert.assertEquals;

import fr.zalvonex.canope.report.ReportItem;
import fr.zalvonex.canope.report.reportitems.ImagesReportItem;
import fr.zalvonex.canope.report.reportitems.MultipleReportItem;
import fr.zalvonex.canope.report.reportitems.ReportTableModel;
import fr.zalvonex.canope.report.reportitems.StringReportItem;
import fr.zalvonex.canope.report.reportitems.TableReportItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocxReportEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a template with one paragraph per array of run texts, generates, and reads the output back. */
    private XWPFDocument generate(DocxReportEngine.Styling styling, List<ReportItem<?>> items, String[]... paragraphs) throws Exception {
        // `TemporaryFolder.newFile` throws if the name already exists, so `generate` can be called
        // only once per test; the output file is left for the engine to create.
        File template = tmp.newFile("template.docx"), output = new File(tmp.getRoot(), "out.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream fos = new FileOutputStream(template)) {
            for (String[] runs : paragraphs) {
                XWPFParagraph p = doc.createParagraph();
                // Each string becomes its own run, which lets a test split one placeholder over
                // several runs.
                for (String run : runs)
                    p.createRun().setText(run);
            }
            doc.write(fos);
        }
        DocxReportEngine engine = new DocxReportEngine(template, output);
        // Tests that do not check image sizes pass null here.
        engine.setDefaultStyling(styling);
        engine.generate(items);
        return new XWPFDocument(new FileInputStream(output));
    }

    @Test
    public void replacesTextPlaceholderSplitAcrossRuns() throws Exception {
        // The first paragraph splits `{{name}}` into the runs "{{na" and "me}}", so the expected
        // "Hello Alice, welcome" shows that replacement works across run boundaries. The third
        // paragraph holds two placeholders in one run.
        XWPFDocument doc = generate(null, Arrays.<ReportItem<?>>asList(new StringReportItem("name", "Alice"), new StringReportItem("city", "Lyon")),
                new String[] { "Hello {{na", "me}}, welcome" }, new String[] { "{{name}}" }, new String[] { "{{name}} in {{city}}" });
        assertEquals("Hello Alice, welcome", doc.getParagraphs().get(0).getText());
        assertEquals("Alice", doc.getParagraphs().get(1).getText());
        assertEquals("Alice in Lyon", doc.getParagraphs().get(2).getText());
    }

    /**
     * The expectation covers the constructor and `generate` together, so either may throw for the
     * absent template.
     */
    @Test(expected = RuntimeException.class)
    public void throwsWhenTheTemplateIsMissing() {
        new DocxReportEngine(new File(tmp.getRoot(), "missing.docx"), new File(tmp.getRoot(), "out.docx"))
                .generate(Collections.<ReportItem<?>>emptyList());
    }

    @Test
    public void insertsTablesAfterTheirPlaceholders() throws Exception {
        // The null quantity in the second row is expected to come out as an empty cell (see the
        // row 2, cell 1 check below).
        ReportTableModel withHeaders = new ReportTableModel(Arrays.asList("Name", "Qty"),
                Arrays.<List<?>>asList(Arrays.asList("Apples", 3), Arrays.asList("Pears", null)), true);
        ReportTableModel noHeaders = new ReportTableModel(Collections.<String>emptyList(),
                Arrays.<List<?>>asList(Arrays.asList("x", "y")), false);
        XWPFDocument doc = generate(null, Arrays.<ReportItem<?>>asList(new TableReportItem("t1", withHeaders), new TableReportItem("t2", noHeaders)),
                new String[] { "{{t1}}" }, new String[] { "middle" }, new String[] { "{{t2}}" });

        // Body element 0 is the placeholder paragraph, left with empty text as the last assertion
        // shows. The table is inserted right after it, so "middle" moves to index 2.
        assertEquals(XWPFTable.class, doc.getBodyElements().get(1).getClass());
        assertEquals("middle", ((XWPFParagraph) doc.getBodyElements().get(2)).getText());
        XWPFTable t1 = doc.getTables().get(0), t2 = doc.getTables().get(1);
        assertEquals(3, t1.getNumberOfRows());
        assertEquals("Name|Qty", t1.getRow(0).getCell(0).getText() + "|" + t1.getRow(0).getCell(1).getText());
        assertEquals("Apples|3", t1.getRow(1).getCell(0).getText() + "|" + t1.getRow(1).getCell(1).getText());
        assertEquals("", t1.getRow(2).getCell(1).getText());
        // With fillWidth true the width is a percentage, and in OOXML percentage units 5000 means
        // 100%.
        assertEquals(TableWidthType.PCT, t1.getWidthType());
        assertEquals(5000, t1.getWidth());

        // An empty header list yields no header row, so the single data row is the whole table.
        assertEquals(1, t2.getNumberOfRows());
        assertEquals("x|y", t2.getRow(0).getCell(0).getText() + "|" + t2.getRow(0).getCell(1).getText());
        // With fillWidth false the table keeps an automatic width.
        assertEquals(TableWidthType.AUTO, t2.getWidthType());
        assertEquals("", doc.getParagraphs().get(0).getText());
    }

    @Test
    public void embedsEachImageSizedFromStyling() throws Exception {
        File a = tmp.newFile("a.jpg"), b = tmp.newFile("b.jpg");
        // The pictures' content does not matter; the two 4x4 JPEGs only give the engine real image
        // files to embed.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", a);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", b);
        DocxReportEngine.Styling styling = new DocxReportEngine.Styling();
        styling.imgWidth = 120;
        styling.imgHeight = 60;
        XWPFDocument doc = generate(styling, Arrays.<ReportItem<?>>asList(new ImagesReportItem("pics", Arrays.asList(a, b))),
                new String[] { "{{pics}}" });

        XWPFParagraph p = doc.getParagraphs().get(0);
        // Run 0 is not a picture run; runs 1 and 2 each carry one embedded picture, one per file
        // in the item.
        assertEquals(2, p.getRuns().size() - 1);
        for (int i = 1; i <= 2; i++) {
            XWPFPicture picture = p.getRuns().get(i).getEmbeddedPictures().get(0);
            // The imgWidth and imgHeight values from the styling come back unchanged as the
            // picture's width and depth.
            assertEquals(120.0, picture.getWidth(), 0.01);
            assertEquals(60.0, picture.getDepth(), 0.01);
        }
    }

    @Test
    public void appendsEachPartOfAMultipleItemOnItsOwnLine() throws Exception {
        MultipleReportItem notes = new MultipleReportItem("notes");
        notes.addReportItem(new StringReportItem("a", "First"));
        notes.addReportItem(new StringReportItem("b", "Second"));
        XWPFDocument doc = generate(null, Arrays.<ReportItem<?>>asList(notes), new String[] { "Notes: {{notes}}" });
        // The "Notes: " text before the placeholder is gone, and each part is preceded by a line
        // break. For two parts that gives "\nFirst\nSecond".
        assertEquals("\nFirst\nSecond", doc.getParagraphs().get(0).getText());
    }
}
