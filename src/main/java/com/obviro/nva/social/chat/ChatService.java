/*
 * Chat presence, friends and messages per user. ChatNotificationListener calls forceStatus with
 * true on each signIn and with false on each signOut it receives from the portal's live-users
 * destination.
 */
package com.obviro.nva.social.chat;

import com.obviro.nva.social.chat.model.ChatSession;
import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatStatus;

import java.util.List;

public interface ChatService {

	IChatStatus getCurrentStatus(long userId);

	<T extends IFriend> List<T> getAllUsers();

	IFriend getFriend(long userId);

	<T extends IChatMessage> List<T> getEntries(ChatSession session);

	boolean addEntry(long toUserId, String content);

	IChatStatus updateOnlineState(IChatStatus status);

	IChatStatus updateStatus(IChatStatus status);

	void forceStatus(long userId, boolean isOnline);
}
