/*
 * A report entry: a key matched as {{key}} in templates, plus a typed value.
 */
package fr.zalvonex.canope.report;

public interface ReportItem<T> {

    String getKey();

    T getValue();

}
