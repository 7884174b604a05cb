/*
 * Fills a DOCX template through Apache POI and writes the result to a file. generate opens the
 * template, joins the runs of each body paragraph into one text and, for every item whose {{key}}
 * appears there, calls proceedReplacement, which picks the replacement by item type. Strings are
 * substituted in place, while tables, images and multiple items clear the paragraph and then add
 * content after or inside it. setDefaultStyling must be called before generating with image items,
 * because image sizes are read from defaultStyling.
 */
package fr.zalvonex.canope.report.docx;

import fr.zalvonex.canope.report.ReportEngine;
import fr.zalvonex.canope.report.ReportItem;
import fr.zalvonex.canope.report.reportitems.ImagesReportItem;
import fr.zalvonex.canope.report.reportitems.MultipleReportItem;
import fr.zalvonex.canope.report.reportitems.ReportTableModel;
import fr.zalvonex.canope.report.reportitems.StringReportItem;
import fr.zalvonex.canope.report.reportitems.TableReportItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;

public class DocxReportEngine extends ReportEngine {

    /**
     * Image size in points: Units.toEMU turns the default 200 into 200 × 12700 = 2,540,000 EMU.
     */
    public static class Styling {
        public int imgWidth = 200, imgHeight = 200;
    }

    /**
     * The constructor leaves this null, so replaceImages only works after setDefaultStyling.
     */
    Styling defaultStyling;

    /**
     * The template is only read; the output file is overwritten with the filled document.
     */
    private File template, output;

    /**
     * Constructor
     * @param template The input template (DOCX format only)
     * @param output The report output file
     */
    public DocxReportEngine(File template, File output) {
        this.template = template;
        this.output = output;
    }

    /**
     * Set a default styling for generation
     * @param s Style
     */
    public void setDefaultStyling(Styling s) {
        defaultStyling = s;
    }

    @Override
    public void generate(List<ReportItem<?>> items) {
        // Both the stream and the document are closed by try-with-resources, after the output has
        // been written inside the block.
        try (FileInputStream fis = new FileInputStream(template.getAbsolutePath());
                XWPFDocument document = new XWPFDocument(fis)) {

            // Only body paragraphs are scanned, so placeholders inside table cells are not
            // replaced.
            List<XWPFParagraph> paragraphs = document.getParagraphs();

            for (XWPFParagraph para : paragraphs) {
                // Word can split one placeholder over several runs, so matching is done on the
                // joined text of all runs.
                String text = getRunText(para.getRuns());

                if (text != null) {

                    // Every item is tested against this one snapshot of the paragraph text, taken
                    // before any replacement; a string item then edits the current text.
                    for (ReportItem<?> item : items) {
                        if (text.contains("{{" + item.getKey() + "}}")) {
                            proceedReplacement(document, para, text, item, false);
                        }
                    }
                }
            }

            try (FileOutputStream fos = new FileOutputStream(output.getAbsolutePath())) {
                document.write(fos);
            }

        } catch (Exception e) {
            // Any failure, whether I/O, an invalid format or a missing styling, is rethrown
            // unchecked with the output path in the message.
            throw new RuntimeException("Cannot generate " + output.getPath(), e);
        }

    }

    /**
     * fromMultiple is true only for sub-items of a MultipleReportItem: the paragraph has already
     * been cleared, so each sub-item adds to it instead of replacing its text. An item of any
     * other type is skipped.
     */
    private void proceedReplacement(XWPFDocument document, XWPFParagraph para, String text, ReportItem<?> item, boolean fromMultiple) throws InvalidFormatException, IOException {
        if (item instanceof StringReportItem) {
            replaceString(para, text, (StringReportItem) item, fromMultiple);

        } else if (item instanceof TableReportItem) {
            // Every run is blanked, so the whole paragraph text is removed, not just the
            // placeholder.
            if (!fromMultiple) {
                // Empty paragraph
                for (XWPFRun run : para.getRuns()) {
                    run.setText("", 0);
                }
            }
            replaceTable(document, para, text, (TableReportItem) item);

        } else if (item instanceof ImagesReportItem) {
            if (!fromMultiple) {
                // Empty paragraph
                for (XWPFRun run : para.getRuns()) {
                    run.setText("", 0);
                }
            }
            replaceImages(para, (ImagesReportItem) item);

        } else if (item instanceof MultipleReportItem) {
            if (!fromMultiple) {
                // Empty paragraph
                for (XWPFRun run : para.getRuns()) {
                    run.setText("", 0);
                }
            }
            // Sub-items are handled in order with fromMultiple true, so each string becomes a new
            // line after a break.
            for (ReportItem<?> subItem : ((MultipleReportItem) item).getValue()) {
                proceedReplacement(document, para, text, subItem, true);
            }
        }
    }

    /**
     * Each file becomes its own run, preceded by a break so images stack vertically, and is always
     * added with the JPEG picture type.
     */
    private void replaceImages(XWPFParagraph para, ImagesReportItem item) throws InvalidFormatException, IOException {
        for (File f : item.getValue()) {
            // addPicture reads the stream, which is closed after each image.
            try (FileInputStream is = new FileInputStream(f.getPath())) {
                XWPFRun newRun = para.createRun();
                newRun.addBreak();
                newRun.addPicture(is, Document.PICTURE_TYPE_JPEG, f.getPath(), Units.toEMU(defaultStyling.imgWidth), Units.toEMU(defaultStyling.imgHeight));
            }
        }
    }

    private void replaceTable(XWPFDocument document, XWPFParagraph para, String text, TableReportItem item) {
        // Moving the cursor to the paragraph's next sibling places the new table directly after
        // the placeholder paragraph.
        XmlCursor cursor = para.getCTP().newCursor();
        cursor.toNextSibling();
        XWPFTable newTable = document.insertNewTbl(cursor);
        createTable(newTable, item.getValue());
    }

    /**
     * newLine carries the fromMultiple flag.
     */
    private void replaceString(XWPFParagraph para, String text, StringReportItem item, boolean newLine) {
        if (!newLine) {
            // Start from the current text, so keys replaced by earlier items stay replaced
            text = getRunText(para.getRuns());

            // Empty paragraph
            for (XWPFRun run : para.getRuns()) {
                run.setText("", 0);
            }

            // Insert Replacement
            text = text.replace("{{" + item.getKey() + "}}", item.getValue());
            // All the text goes into the first run, so that run's formatting applies to the whole
            // paragraph. There is at least one run, because the key was found in the run text.
            para.getRuns().get(0).setText(text, 0);

        } else {
            // The caller has already cleared the placeholder, so the value is appended as a new
            // line.
            XWPFRun newRun = para.createRun();
            newRun.addBreak();
            newRun.setText(item.getValue());
        }
    }

    /**
     * Concatenates the toString text of each run in order; an empty list gives "".
     */
    protected String getRunText(List<XWPFRun> xwpfRuns) {
        StringBuilder builder = new StringBuilder();
        for (XWPFRun run : xwpfRuns)
            builder.append(run.toString());

        return builder.toString();
    }

    /**
     * Create table with data
     * @param table DocxTable object to write
     * @param tableModel Data inside the table
     */
    private void createTable(XWPFTable table, ReportTableModel tableModel) {
        // With no data rows, the inserted table stays as created, without any content.
        if (tableModel.getValues().isEmpty())
            return;

        // Fill width means 100% of the page width, given as a percentage.
        if (tableModel.isFillWidth()) {
            table.setWidthType(TableWidthType.PCT);
            table.setWidth("100%");
        } else
            table.setWidthType(TableWidthType.AUTO);

        // Index of the next header cell, filled from left to right.
        int header = 0;

        // Compute headers size
        int headerLine = tableModel.getHeaders().isEmpty() ? 0 : 1;

        // Number of columns
        for (int i = 1; i < tableModel.getValues().get(0).size(); i++) {
            // The column count comes from the first data row, so no later row or header list may
            // be longer than it. The table already has one column, so three values add two
            // columns.
            table.addNewCol();
        }

        // Number of rows
        for (int i = 0; i < tableModel.getValues().size() + headerLine; i++) {
            // One row is added per data row plus one for headers, after the initial row. For
            // example, two rows with headers make 4 rows, and 3 remain once the initial row is
            // removed.
            table.createRow();
        }

        // Remove the empty row created along with the new table
        table.removeRow(0);

        // Print headers
        table.getRow(0).setRepeatHeader(true);
        for (String name : tableModel.getHeaders()) {
            XWPFTableCell cell = table.getRow(0).getCell(header++);
            cell.setText(name);
        }

        // Print values
        for (int i = 0; i < tableModel.getValues().size(); i++) {
            // Data row i goes to table row i + headerLine, below the header when there is one.
            List<?> line = tableModel.getValues().get(i);

            for (int j = 0; j < line.size(); j++) {
                XWPFTableCell cell = table.getRow(i + headerLine).getCell(j);
                // A null value gives an empty cell.
                cell.setText(line.get(j) != null ? line.get(j).toString() : "");
            }
        }
    }
}
