/*
 * Stores chat statuses and messages through the thread-bound UnitOfWork. Lookups run on the read
 * context; each change is staged on the write context and committed at once through the uow field,
 * so callers never commit. shareAsset builds a text and passes it to addMessage, and the
 * one-argument findUserStatus delegates to the two-argument form.
 */
package com.obviro.synergy.dm.social.impl;

import com.obviro.common.domain.IUnitOfWork;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.IChatStatus;
import com.obviro.synergy.dm.social.dto.SharedAsset;
import com.obviro.synergy.dm.social.model.ChatMessage;
import com.obviro.synergy.dm.social.model.ChatStatus;
import com.obviro.synergy.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class ChatPersistenceService implements IChatPersistenceService {

	/**
	 * Any instance serves for commit, because UnitOfWork.commit acts on the calling thread's
	 * EntityManager rather than on this object.
	 */
	private final IUnitOfWork uow = new UnitOfWork();

	@Override
	public IChatStatus findUserStatus(long userId, boolean create) {
		ChatStatus status = UnitOfWork.read().find(ChatStatus.class, userId);
		if (status == null) {
			// A fresh offline status is returned even when create is false, unsaved, so callers
			// never get null.
			status = new ChatStatus(userId);
			if (create) {
				UnitOfWork.write().persist(status);
				uow.commit();
			}
		}
		return status;
	}

	@Override
	public IChatStatus findUserStatus(long userId) {
		return findUserStatus(userId, false);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends IChatMessage> List<T> findMessages(long toUserId, long fromUserId, int max) {
		// Matches both directions of the conversation. The id tie-break keeps the order stable for
		// messages with the same timestamp, and setMaxResults keeps only the newest max.
		List<ChatMessage> messages = UnitOfWork.read().createQuery("SELECT m FROM ChatMessage m"
				+ " WHERE (m.fromUserId = :fromUserId AND m.toUserId = :toUserId) OR (m.fromUserId = :toUserId AND m.toUserId = :fromUserId)"
				+ " ORDER BY m.createDate DESC, m.id DESC", ChatMessage.class)
				.setParameter("fromUserId", fromUserId).setParameter("toUserId", toUserId).setMaxResults(max).getResultList();
		return (List<T>) new ArrayList<IChatMessage>(messages);
	}

	@Override
	public boolean addMessage(long fromUserId, long toUserId, String content) {
		// Content longer than MAX_CONTENT is cut to its first 4000 characters to fit the column.
		UnitOfWork.write().persist(new ChatMessage(fromUserId, toUserId, StringUtils.left(content, ChatMessage.MAX_CONTENT)));
		uow.commit();
		return true;
	}

	@Override
	public IChatStatus updateStatus(IChatStatus status) {
		EntityManager em = UnitOfWork.write();
		IChatStatus stored = em.merge((ChatStatus) status);
		uow.commit();
		return stored;
	}

	@Override
	public boolean shareAsset(long fromUserId, long toUserId, String message, SharedAsset asset) {
		StringBuilder content = new StringBuilder();
		for (String part : new String[] { message, asset.getTitle(), asset.getUrl() }) {
			if (StringUtils.isNotBlank(part)) {
				// For the message "Look", the title "Plan" and a blank URL, the content is
				// "Look\nPlan"; blank parts add no separator.
				content.append(content.length() > 0 ? "\n" : "").append(part);
			}
		}
		return addMessage(fromUserId, toUserId, content.toString());
	}
}
