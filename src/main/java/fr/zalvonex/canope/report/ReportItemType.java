/*
 * Declares an empty interface with no methods or constants of its own.
 */
package fr.zalvonex.canope.report;

public interface ReportItemType {
}
