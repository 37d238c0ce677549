package com.allavia.objects;

/**
 * A list row with a title and an icon drawable.
 */
public class ListViewItem {
	private String title;
	private int iconId;

	public ListViewItem(String title, int iconRes) {
		this.title = title;
		this.iconId = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public int getIconId() {
		return iconId;
	}
}
