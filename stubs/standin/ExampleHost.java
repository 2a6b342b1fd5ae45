// Stand-in for Liferay 6.1 at work: boots the host, deploys the hook and plays one round of its flows, printing what the hooks did.
package standin;

import com.liferay.portal.model.RoleConstants;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.service.*;
import com.liferay.portal.theme.ThemeDisplay;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public final class ExampleHost {

	private static void print(String what, Object value) {
		System.out.println(String.format("%-26s %s", what, value));
	}

	private static String user(long userId) throws Exception {
		User u = UserLocalServiceUtil.getUserById(userId);
		return userId + " " + u.getScreenName() + ", loginIP " + u.getLoginIP() + ", failed logins " + u.getFailedLoginAttempts();
	}

	public static void main(String[] args) throws Exception {
		Host.boot();
		long adminId = Host.userId("admin");
		Host.deploy();
		print("deployed hooks", Host.hooks);

		Object token = Class.forName("com.obviro.nva.portal.events.TokenAutoLoginRegistry").getMethod("issueToken", long.class)
				.invoke(null, adminId);
		HttpServletRequest tokenRequest = Host.request("authToken", (String) token);
		print("token sign-in", user(Host.signIn(tokenRequest, Web.response(), null, null)));

		long jsmith = Host.addUser("jsmith", "s3cret", "Jane", "Smith", "User");
		Host.addOrganization("Example Org", false, jsmith);
		HttpServletRequest request = Host.request();
		print("wrong password", Host.signIn(request, Web.response(), "jsmith", "wrong") + ", headers " + Host.lastFailureHeaders.keySet());
		print("password sign-in", user(Host.signIn(request, Web.response(), "jsmith", "s3cret")));

		String redirect = Host.serve(request, Web.response(), 0, "/");
		print("request to /", redirect + ", URLHome " + ((ThemeDisplay) request.getAttribute("THEME_DISPLAY")).getURLHome());

		Faces faces = Host.faces(jsmith, 0, "58", () -> "principal " + PrincipalThreadLocal.getName() + ", faces checker user "
				+ org.evmevik.liferayadapter.PermissionThreadLocal.getPermissionChecker().getUserId());
		print("faces request", faces.result + ", script " + faces.getRequestMap().get("icesoft_javascript_request_key_7698193"));

		print("role added", RoleLocalServiceUtil.addRole(adminId, Host.companyId(), "Example Role", null,
				Collections.singletonMap(Locale.US, "Added by the example"), RoleConstants.TYPE_REGULAR).getName());
		Host.signOut(tokenRequest);
		Host.signOut(request);
		for (String m : Host.liveUsersMessages) {
			print("live users", m);
		}
		Host.shutdown();
	}
}
