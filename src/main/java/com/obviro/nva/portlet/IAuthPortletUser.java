package com.obviro.nva.portlet;

/**
 * A portal user holding credentials on a domain.
 */
public interface IAuthPortletUser extends IPortletUser {
}
