/*
 * Covers the request helpers. Inside a faces request, the helper must return the faces request
 * itself and the requesting user's id, and its diagnostic dump is captured from standard output. A
 * credential must print as a single line that leaves out its password.
 */
package com.obviro.nva.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.faces.context.FacesContext;

import org.junit.Test;

import standin.Host;

public class LRUtilTest {

	@Test
	public void insideAFacesRequestTheContextRequestAndUserAreReported() throws Exception {
		Host.boot();
		Host.deploy();
		long lee = Host.addUser("lee", "pw", "Lee", "L");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is redirected so the dump can be matched. The finally block restores the original
		// stream even if the request throws.
		System.setOut(new PrintStream(out, true));
		Object result;
		try {
			result = Host.faces(lee, 0, "58", () -> {
				LRUtil.test();
				// Yields -1 unless the helper returns the very same request object, which then
				// fails the equality check below.
				return LRUtil.getPortletRequest() == FacesContext.getCurrentInstance().getExternalContext().getRequest()
						? LRUtil.getCurrentUserId() : -1;
			}).result;
		} finally {
			System.setOut(stdout);
		}
		assertEquals(lee, result);
		assertTrue(out.toString(), out.toString().matches("(?s).*PortletNameSpace = _58_\\s+UserId = " + lee + "\\s+DisplayName = .*Modes = \\[.*"));
	}

	@Test
	public void anAuthPrintsAsOneLineWithoutThePassword() {
		IAuthentication auth = UserAuthentication.create(7, 21, "carl", "s3cret", new String[] {"10.0.0.1", "10.0.0.2"}, "Main");
		assertEquals("domain 7 (Main), user 21 as carl, servers [10.0.0.1, 10.0.0.2]", LRUtil.print(auth));
	}
}
