package com.obviro.synergy.dm.social;

import com.obviro.synergy.dm.social.dto.SharedAsset;

import java.util.List;

/**
 * Chat statuses and messages. Every write commits at once: the chat callers never commit.
 */
public interface IChatPersistenceService {

	/**
	 * Never null: a user without a stored status gets an offline one, stored when create is set.
	 */
	IChatStatus findUserStatus(long userId, boolean create);

	/**
	 * Same as findUserStatus(userId, false): nothing is stored.
	 */
	IChatStatus findUserStatus(long userId);

	/**
	 * The newest max messages between the two users, either way, newest first, in a mutable list.
	 */
	<T extends IChatMessage> List<T> findMessages(long toUserId, long fromUserId, int max);

	boolean addMessage(long fromUserId, long toUserId, String content);

	/**
	 * Use the returned status. It may be a different instance from the argument.
	 */
	IChatStatus updateStatus(IChatStatus status);

	/**
	 * Sends the message with the asset's title and URL as a chat message.
	 */
	boolean shareAsset(long fromUserId, long toUserId, String message, SharedAsset asset);
}
