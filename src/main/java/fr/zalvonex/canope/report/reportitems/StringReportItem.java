package fr.zalvonex.canope.report.reportitems;

import fr.zalvonex.canope.report.ReportItem;

/**
 * Un StringReportItem est un texte placé sous forme de ReportItem.
 */
public class StringReportItem implements ReportItem<String> {

	private String key;

	private String value;

	public StringReportItem(String key, String value) {

		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {

		return key;
	}

	@Override
	public String getValue() {

		return value;
	}

}
