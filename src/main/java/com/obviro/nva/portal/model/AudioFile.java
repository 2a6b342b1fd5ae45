/*
 * An immutable pair of a title and a URL, both set in the constructor and then only read.
 */
package com.obviro.nva.portal.model;

public class AudioFile {

	private final String title;
	private final String url;

	public AudioFile(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
