package fr.zalvonex.canope.report.reportitems;

import fr.zalvonex.canope.report.ReportItem;

/**
 * Un TableReportItem est un tableau placé sous forme de ReportItem.
 */
public class TableReportItem implements ReportItem<ReportTableModel> {

	private String key;

	private ReportTableModel value;

	public TableReportItem(String key, ReportTableModel value) {

		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {

		return key;
	}

	@Override
	public ReportTableModel getValue() {

		return value;
	}

}
