package com.obviro.nva.branding;

import com.obviro.nvcore.app.ActionRunnerType;

/**
 * A branding whose page items are built first and materialised by commit.
 */
public interface IBrandingTransaction extends Branding {

	<T> T commit(AbstractBrandingItem item) throws Exception;

	void setActionRunnerType(ActionRunnerType type);
}
