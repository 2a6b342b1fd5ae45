/*
 * Company startup action that starts the bean registry, registers the login message listener, and
 * then touches the chat notification and data model shutdown listeners, in that order. A failure
 * in any step skips the later steps and is only printed.
 */
package com.obviro.nva.portal.events;

import com.obviro.nvcore.config.NVBeanContext;
import com.liferay.portal.kernel.events.ActionException;
import com.liferay.portal.kernel.events.SimpleAction;
import com.liferay.portal.kernel.util.GetterUtil;

public class StartupAction extends SimpleAction {

	@Override
	public void run(String[] ids) throws ActionException {
		try {
			// An empty ids array throws here and is wrapped in an ActionException.
			doRun(GetterUtil.getLong(ids[0]));
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

	protected void doRun(long companyId) throws Exception {
		// Throwables are swallowed here, so errors from these startup calls never reach run.
		try {
			NVBeanContext.startRegistry();
			LoginActions.getInstance().registerMessageListener();

			ChatNotificationListener.getInstance();
			DataModelShutdownInvoker.registerListener();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
