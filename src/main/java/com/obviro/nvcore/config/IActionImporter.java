package com.obviro.nvcore.config;

import com.obviro.nvcore.app.ActionRunnerType;

/**
 * An action hook run on the first requests; true when it succeeded and need not run again.
 */
public interface IActionImporter {

	/**
	 * False leaves the hook to be tried again on a later request.
	 */
	boolean run(ActionRunnerType type);
}
