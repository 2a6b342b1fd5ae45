/*
 * Adds a script that extends the Liferay session to a rendered page at most once a minute for each
 * signed-in remote user. Users are tracked in one static map shared by all requests, whose entries
 * expire one minute after they are created.
 */
package com.obviro.nva.portal.phase;

import com.obviro.common.collections.ExpiringMap;
import com.icesoft.faces.context.effects.JavascriptContext;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class KeepAlivePhaseListener implements PhaseListener {

	private static final long serialVersionUID = 1587294763642660355L;
	/**
	 * Entries expire one minute after they are put, so a user is sent one session-extend call
	 * per minute of requests.
	 */
	private static final Map<String, Boolean> tracker = ExpiringMap.builder()
																	.expiration(1, TimeUnit.MINUTES)
																	.expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).build();
	
	private static final String KEEP_LIFERAY_ALIVE_SCRIPT = "Liferay.Session.extend();";

	@Override
	public void afterPhase(PhaseEvent pe) {
		try{
			String remoteUser = pe.getFacesContext().getExternalContext().getRemoteUser();
			// A null remote user gets no script. A user still in the map gets none until their
			// entry expires.
			if(remoteUser!=null && !tracker.containsKey(remoteUser)){
				tracker.put(remoteUser, true);
				JavascriptContext.addJavascriptCall(FacesContext.getCurrentInstance(), KEEP_LIFERAY_ALIVE_SCRIPT);
			}
		}catch (Throwable t) {
		}
	}
	
	@Override
	public void beforePhase(PhaseEvent pe) {
		
	}
	
	/**
	 * The listener runs only around the render-response phase, so only rendered pages can get the
	 * call.
	 */
	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RENDER_RESPONSE;
	}
	
}
