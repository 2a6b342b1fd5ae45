package com.obviro.nva.branding.model;

/**
 * Positions of the theme's menu, stored under the theme setting "menu-position".
 */
public enum ThemeMenuLayout {
	;

	private final String position;

	private ThemeMenuLayout(String position) {
		this.position = position;
	}

	public String getPosition() {
		return position;
	}
}
