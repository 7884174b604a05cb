package fr.zalvonex.canope.report.reportitems;

import java.util.List;

/**
 * Les données d'un tableau : en-têtes (liste vide si aucun), lignes de cellules et largeur.
 */
public class ReportTableModel {

	private List<String> headers;

	private List<List<?>> values;

	private boolean fillWidth;

	public ReportTableModel(List<String> headers, List<List<?>> values, boolean fillWidth) {

		this.headers = headers;
		this.values = values;
		this.fillWidth = fillWidth;
	}

	public List<String> getHeaders() {

		return headers;
	}

	public List<List<?>> getValues() {

		return values;
	}

	public boolean isFillWidth() {

		return fillWidth;
	}

}
