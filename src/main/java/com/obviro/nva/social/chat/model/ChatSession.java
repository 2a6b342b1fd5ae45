package com.obviro.nva.social.chat.model;

/**
 * A conversation between two users; new until its first entries are read.
 */
public class ChatSession {

	/**
	 * Public, and also written through setNew; both change the same flag.
	 */
	public boolean isNew = true;
	/**
	 * The two users are fixed; the reverse direction is a separate session object.
	 */
	private final long fromUser;
	private final long toUser;

	public ChatSession(long fromUser, long toUser) {
		this.fromUser = fromUser;
		this.toUser = toUser;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public long getFromUser() {
		return fromUser;
	}

	public long getToUser() {
		return toUser;
	}
}
