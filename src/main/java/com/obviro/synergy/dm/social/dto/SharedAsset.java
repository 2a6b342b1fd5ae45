/*
 * Serializable title and URL of an asset shared in chat; the chat persistence service joins its
 * non-blank fields into the message text.
 */
package com.obviro.synergy.dm.social.dto;

import java.io.Serializable;

public class SharedAsset implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String url;

	public SharedAsset() {
	}

	public SharedAsset(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
