package com.obviro.synergy.dm.social.model;

import com.obviro.synergy.dm.social.IChatMessage;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Persistent chat message from one user id to another, stamped with its creation time when
 * constructed. The protected no-argument constructor is for JPA, and the id comes from the
 * synergy_seq generator.
 */
@Entity
@Table(name = "synergy_ChatMessage")
public class ChatMessage implements IChatMessage {

	/**
	 * Length of the content column; callers cut text to this many characters before persisting.
	 */
	public static final int MAX_CONTENT = 4000;

	@Id
	@GeneratedValue(generator = "synergy_seq")
	private long id;

	private long fromUserId;

	private long toUserId;

	@Column(length = MAX_CONTENT)
	private String content;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	protected ChatMessage() {
	}

	public ChatMessage(long fromUserId, long toUserId, String content) {
		this.fromUserId = fromUserId;
		this.toUserId = toUserId;
		this.content = content;
		// The timestamp is taken in the JVM at construction, and it is the primary sort key of
		// conversation queries.
		this.createDate = new Date();
	}

	public long getId() {
		return id;
	}

	@Override
	public long getFromUserId() {
		return fromUserId;
	}

	@Override
	public long getToUserId() {
		return toUserId;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public Date getCreateDate() {
		return createDate;
	}
}
