/*
 * A friend with a first and last name, comparable to other friends and serializable.
 */
package com.obviro.nva.social.chat.model;

import java.io.Serializable;

public interface IFriend extends Comparable<IFriend>, Serializable {

	String getFirstName();

	String getLastName();
}
