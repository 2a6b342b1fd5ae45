/*
 * Persistent revision number per string key. The key is the primary key and is limited to 75
 * characters, so each key has at most one stored revision.
 */
package com.obviro.synergy.dm.common.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "synergy_DataRevision")
public class DataRevision {

	@Id
	@Column(name = "key_", length = 75)
	private String key;

	private int revision;

	protected DataRevision() {
	}

	public DataRevision(String key, int revision) {
		this.key = key;
		this.revision = revision;
	}

	public String getKey() {
		return key;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}
}
