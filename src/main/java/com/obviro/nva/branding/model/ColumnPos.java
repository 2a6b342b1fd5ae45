package com.obviro.nva.branding.model;

/**
 * Liferay layout column ids, in the order portlets are added.
 */
public enum ColumnPos {
	/**
	 * A template with fewer columns, such as 1_column, has only the first of these ids.
	 */
	COLUMN_1("column-1"), COLUMN_2("column-2"), COLUMN_3("column-3"), COLUMN_4("column-4");

	private final String columnId;

	private ColumnPos(String columnId) {
		this.columnId = columnId;
	}

	public String getColumnId() {
		return columnId;
	}
}
