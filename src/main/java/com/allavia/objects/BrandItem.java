package com.allavia.objects;

/**
 * A brand with the server's row id (999999 marks a brand the user typed).
 */
public class BrandItem {
	private int rowId;
	private String title;

	public BrandItem(int rowId, String title) {
		this.rowId = rowId;
		this.title = title;
	}

	public int getRowId() {
		return rowId;
	}

	public String getTitle() {
		return title;
	}
}
