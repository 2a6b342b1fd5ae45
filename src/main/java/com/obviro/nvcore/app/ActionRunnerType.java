/*
 * The kind of action run passed to IActionImporter.run; REVERT_TO_DEFAULTS is the only value.
 */
package com.obviro.nvcore.app;

public enum ActionRunnerType {
	REVERT_TO_DEFAULTS
}
