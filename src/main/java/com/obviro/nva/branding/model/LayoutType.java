/*
 * Maps each Liferay layout template id to a constant, and maps back from an id through getTypeFor.
 */
package com.obviro.nva.branding.model;

/**
 * Liferay 6.1 layout template ids.
 */
public enum LayoutType {
	COLUMNS_1("1_column"), COLUMNS_1_2_i("1_2_columns_i"), COLUMNS_1_2_ii("1_2_columns_ii"), COLUMNS_1_2_1_i("1_2_1_columns_i"),
	COLUMNS_1_2_1_ii("1_2_1_columns_ii"), COLUMNS_1_3_1("1_3_1_columns"), COLUMNS_1_3_2("1_3_2_columns"), COLUMNS_2_1_2("2_1_2_columns"),
	COLUMNS_2_2("2_2_columns"), COLUMNS_2_i("2_columns_i"), COLUMNS_2_ii("2_columns_ii"), COLUMNS_2_iii("2_columns_iii"),
	COLUMNS_3_2_3("3_2_3_columns"), COLUMNS_3("3_columns"), FREEFORM("freeform");

	private final String templateId;

	private LayoutType(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateId() {
		return templateId;
	}

	/**
	 * Null for an id that is not a 6.1 template.
	 */
	public static LayoutType getTypeFor(String templateId) {
		// A linear scan over all fifteen constants. equals is called on the stored id, so a null
		// argument simply returns null; for example, getTypeFor("2_2_columns") returns
		// COLUMNS_2_2.
		for (LayoutType type : values()) {
			if (type.templateId.equals(templateId)) {
				return type;
			}
		}
		return null;
	}
}
