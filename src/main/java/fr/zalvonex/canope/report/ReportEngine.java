package fr.zalvonex.canope.report;

import java.util.List;

/**
 * Basic report generation engine 
 */
public abstract class ReportEngine {

    /**
     * Generate a report 
     * @param items The report items to be inserted inside the report.
     */
    public abstract void generate(List<ReportItem<?>> items);

}
