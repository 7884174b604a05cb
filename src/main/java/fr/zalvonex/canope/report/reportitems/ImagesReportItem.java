/*
 * Pairs a key with a list of image files as a report item, built from a given list or from a
 * single file.
 */
package fr.zalvonex.canope.report.reportitems;

import fr.zalvonex.canope.report.ReportItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Un ImagesReportItem est une liste de fichiers image placée sous forme de
 * ReportItem.
 */
public class ImagesReportItem implements ReportItem<List<File>> {

	private String key;

	private List<File> value;

	public ImagesReportItem(String key, List<File> value) {

		this.key = key;
		// Kept by reference: changes the caller makes to this list show through getValue.
		this.value = value;
	}

	public ImagesReportItem(String key, File value) {

		this.key = key;
		this.value = new ArrayList<File>();
		this.value.add(value);
	}

	@Override
	public String getKey() {

		return key;
	}

	@Override
	public List<File> getValue() {

		return value;
	}

}
