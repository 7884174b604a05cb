/*
 * Groups child report items under one key; items come in through the constructor list or
 * addReportItem, and getValue returns that same list.
 */
package fr.zalvonex.canope.report.reportitems;

import fr.zalvonex.canope.report.ReportItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Un ReportItem contenant des ReportItems.
 */
public class MultipleReportItem implements ReportItem<List<ReportItem<?>>> {

	private List<ReportItem<?>> itemList;

	private String key;

	public MultipleReportItem(String key) {

		this.key = key;
		this.itemList = new ArrayList<ReportItem<?>>();
	}

	public MultipleReportItem(String key, List<ReportItem<?>> itemList) {

		this.key = key;
		// Kept by reference, so addReportItem adds to the caller's list, and an unmodifiable list
		// makes it throw.
		this.itemList = itemList;
	}

	public void addReportItem(ReportItem<?> item) {

		itemList.add(item);
	}

	@Override
	public String getKey() {

		return key;
	}

	@Override
	public List<ReportItem<?>> getValue() {

		return itemList;
	}
}
