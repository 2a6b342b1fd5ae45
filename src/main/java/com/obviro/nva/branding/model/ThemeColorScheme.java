package com.obviro.nva.branding.model;

/**
 * The color schemes of the classic theme.
 */
public enum ThemeColorScheme {
	/**
	 * Kept as text so the leading zero of each two-digit id survives.
	 */
	BLUE("01"), GREEN("02"), ORANGE("03");

	private final String id;

	private ThemeColorScheme(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
