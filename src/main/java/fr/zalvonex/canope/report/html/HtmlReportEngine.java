package fr.zalvonex.canope.report.html;

import fr.zalvonex.canope.report.ReportEngine;
import fr.zalvonex.canope.report.ReportItem;
import fr.zalvonex.canope.report.reportitems.ImagesReportItem;
import fr.zalvonex.canope.report.reportitems.MultipleReportItem;
import fr.zalvonex.canope.report.reportitems.ReportTableModel;
import fr.zalvonex.canope.report.reportitems.StringReportItem;
import fr.zalvonex.canope.report.reportitems.TableReportItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Copies the template line by line, replacing each line that contains a "{{key}}" placeholder with
 * the matching item's output.
 */
public class HtmlReportEngine extends ReportEngine {

    private File template;
    private String stringTemplate;
    private StringBuilder output;
    private InputStream inputStream;

    private String imgDir = "imgs" + File.separator;

    /**
     * Constructor
     * @param template The input template (HTML format only)
     * @param output The report output buffer
     */
    public HtmlReportEngine(File template, StringBuilder output) {
        this.template = template;
        this.output = output;
    }

    public HtmlReportEngine(String template, StringBuilder output) {
        this.stringTemplate = template;
        this.output = output;
    }
    
    /**
     * The stream is closed by generate once reading ends, so it can serve only one generation.
     */
    public HtmlReportEngine(InputStream is, StringBuilder output) {
        this.inputStream = is;
        this.output = output;
    }

    /**
     * Change wanted image directory. End with "/" or "\"
     * @param dir HTML relative path to images
     */
    public void setImgDir(String dir) {
        // Example: "pics" becomes "pics/" on Unix and "pics\" on Windows.
        imgDir = dir;
        if (!imgDir.endsWith(File.separator))
            imgDir += File.separator;
    }

    @Override
    public void generate(List<ReportItem<?>> items) {
        try (BufferedReader reader = getReaderForTemplate()) {
            // With no template there is nothing to copy.
            String line = reader != null ? reader.readLine() : null;
            while (line != null) {
                // Set when a table, image or multiple item has replaced the whole line.
                boolean lineEdited = false;

                // String items edit the line itself, which is written once with all its keys
                // replaced; other items write their own output.
                for (ReportItem<?> item : items) {
                    if (line.contains("{{" + item.getKey() + "}}")) {
                        if (item instanceof StringReportItem) {
                            StringBuilder editedLine = new StringBuilder();
                            insertItem(editedLine, line, item, false);
                            line = editedLine.toString();
                        } else {
                            insertItem(output, line, item, false);
                            lineEdited = true;
                        }
                    }
                }

                if (!lineEdited) {
                    output.append(line);
                }

                // Every line gets a separator, so the output always ends with one.
                output.append(System.lineSeparator());

                line = reader.readLine();
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BufferedReader getReaderForTemplate() throws FileNotFoundException {
        // Source priority is stream, then file, then string; an empty string counts as no
        // template.
        if (inputStream != null) {
            return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } else if (template != null) {
            InputStream is = new FileInputStream(template);
            return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        } else if (stringTemplate != null && !stringTemplate.isEmpty()) {
            return new BufferedReader(new StringReader(stringTemplate));
        }
        return null;
    }

    /**
     * Recursive fill in of the output
     * @param output The output buffer
     * @param line The current template line
     * @param item Current report item
     * @param fromMultiple Whether the item is part of a multiple report item
     */
    private void insertItem(StringBuilder output, String line, ReportItem<?> item, boolean fromMultiple) {
        if (item instanceof StringReportItem) {
            // Inside a multiple item, each string becomes its own span and line, and the template
            // line itself is not written.
            if (fromMultiple) {
                output.append("<span>" + escapeHtml((String) item.getValue()) + "</span><br/>");
                output.append(System.lineSeparator());
            } else {
                line = line.replace("{{" + item.getKey() + "}}", escapeHtml((String) item.getValue()));
                output.append(line);
            }
        } else if (item instanceof TableReportItem) {
            // Tables and images replace the entire template line, so any other text on that line
            // is dropped.
            insertTable(output, ((ReportTableModel) item.getValue()));
        } else if (item instanceof ImagesReportItem) {
            for (File f : ((ImagesReportItem) item).getValue()) {
                // Only the file name is kept, placed under imgDir: "/tmp/a.jpg" becomes
                // "imgs/a.jpg" by default.
                output.append("<img src=\"" + imgDir + escapeHtml(f.getName()) + "\"/>");
            }
        } else if (item instanceof MultipleReportItem) {
            for (ReportItem<?> subItem : ((MultipleReportItem) item).getValue()) {
                insertItem(output, line, subItem, true);
            }
        }
    }

    /**
     * Print the HTML table with data inside your report
     * @param output Output buffer
     * @param t The report table model
     */
    private void insertTable(StringBuilder output, ReportTableModel t) {

        if (t.isFillWidth()) {
            output.append("<table style=\"width:100%\">");
        } else {
            output.append("<table>");
        }

        if (!t.getHeaders().isEmpty()) {
            output.append("<thead><tr>");
            //build header
            for (String s : t.getHeaders()) {
                output.append("<th>");
                output.append(escapeHtml(s));
                output.append("</th>");
            }
            output.append("</tr></thead>");
        }

        output.append("<tbody>");

        //populate data array
        for (List<?> lines : t.getValues()) {
            output.append("<tr>");
            for (Object cell : lines) {
                output.append("<td>");
                // Null cells produce an empty td.
                output.append(cell != null ? escapeHtml(cell.toString()) : "");
                output.append("</td>");
            }
            output.append("</tr>");
        }
        output.append("</tbody>");
        output.append("</table>");
    }

    /**
     * Encode text for insertion into HTML content or attribute values
     * @param s The text to encode
     * @return The encoded text
     */
    private static String escapeHtml(String s) {
        // Null stays null rather than becoming an empty string.
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        // Each character is handled once, so the entities written here are never escaped again.
        // Example: "a<b" becomes "a&lt;b".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
