/*
 * Users come back as IFriend subtypes chosen by the caller's generic type. shareAsset sends an
 * asset with a message to one user and may throw SocialException.
 */
package com.obviro.nva.social;

import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.synergy.dm.social.dto.SharedAsset;

import java.util.List;

/**
 * The portal's users as friends of the current user.
 */
public interface SocialService {

	int getAllUsersCount();

	int getScopedUsersCount();

	<T extends IFriend> List<T> getAllUsers();

	<T extends IFriend> T getUser(long userId);

	<T extends IFriend> List<T> search(String keywords);

	<T extends SharedAsset> void shareAsset(long toUserId, String message, T asset) throws SocialException;
}
