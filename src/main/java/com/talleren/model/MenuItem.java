/*
 * Describes one side menu row: a title plus two drawable ids, one for the normal state and one for
 * the selected state.
 */
package com.talleren.model;

/**
 * One entry of the side menu.
 */
public class MenuItem {

	// Drawable resource ids
	private int icon;
	/**
	 * Paired with icon; this class itself does not choose between the two.
	 */
	private int iconSelected;
	private String itemTitle;

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIconSelected() {
		return iconSelected;
	}

	public void setIconSelected(int iconSelected) {
		this.iconSelected = iconSelected;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}
}
