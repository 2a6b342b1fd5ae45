package com.obviro.netview.social.chat;

import static org.junit.Assert.assertEquals;

import com.liferay.portal.kernel.portlet.FriendlyURLMapper;

import org.junit.Test;

/**
 * Checks that the chat friendly URL mapper keeps its own mapping and portlet id instead of the
 * values set on it.
 */
public class ChatFriendlyURLMapperTest {

	@Test
	public void chatMapsToTheChatPortlet() {
		FriendlyURLMapper mapper = new ChatFriendlyURLMapper();
		mapper.setMapping("other");
		mapper.setPortletId("other_WAR_netview");
		assertEquals("chat 600_WAR_netview", mapper.getMapping() + " " + mapper.getPortletId());
	}
}
