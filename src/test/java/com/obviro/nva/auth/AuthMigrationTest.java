/*
 * Starts the data layer over legacy tables and checks that AuthMigrator turns legacy domains that
 * have servers into app instances with credentials, decrypts legacy passwords and records revision
 * 2. Running it again adds nothing, and a database set back to revision 1 is brought forward
 * without importing the legacy rows again.
 */
package com.obviro.nva.auth;

import static org.junit.Assert.assertEquals;

import com.obviro.common.binder.Factory;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.synergy.DataTestSupport;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.common.IDataRevisionService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AuthMigrationTest {

	@Test
	public void migratesLegacyDomainsOnceAndRevisionOneOnlyRenames() throws Exception {
		// Domain 2 has no servers; ann's password is stored encrypted and bob's is stored plain.
		DataTestSupport.start(
				"CREATE TABLE netview_UserDomain (domainId BIGINT, name VARCHAR(75))",
				"CREATE TABLE netview_DomainServer (domainId BIGINT, ipAddress VARCHAR(75))",
				"CREATE TABLE netview_DomainCreds (domainId BIGINT, userId BIGINT, userName VARCHAR(75), password_ VARCHAR(75))",
				"INSERT INTO netview_UserDomain VALUES (1, 'Main'), (2, 'No servers')",
				"INSERT INTO netview_DomainServer VALUES (1, '10.0.0.1'), (1, '10.0.0.2')",
				"INSERT INTO netview_DomainCreds VALUES (1, 11, 'ann', '" + DataTestSupport.encrypt("annPw") + "'), (1, 12, 'bob', 'bobPw')");
		IAppAuthService service = Factory.getInstance(IAppAuthService.class);
		IDataRevisionService revisions = Factory.getInstance(IDataRevisionService.class);
		List<RCAppInstance> instances = service.findAllInstances();
		// Only the domain that has servers becomes an instance.
		assertEquals(1, instances.size());
		long id = instances.get(0).getId();
		assertEquals("Main", instances.get(0).getName());
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), instances.get(0).getServers());
		// Both the encrypted and the plain legacy password come out as plain text.
		assertEquals("annPw", service.findCredForUser(id, 11).getPassword());
		assertEquals("bobPw", service.findCredForUser(id, 12).getPassword());
		assertEquals(2, revisions.findCurrentRevision(AuthMigrator.REVISION_KEY));

		// A second run at revision 2 leaves the single instance and its two users unchanged.
		AuthMigrator.migrate();
		assertEquals(1, service.findAllInstances().size());
		assertEquals(2, service.countUsersForAppInstance(id));

		// A revision 1 database keeps passwords in the old column; the legacy rows must not come in again.
		DataTestSupport.exec("ALTER TABLE synergy_UserCred ADD COLUMN password VARCHAR(75)",
				"UPDATE synergy_UserCred SET password = password_, password_ = NULL");
		// The revision is saved on the write context and committed explicitly, because
		// saveRevision alone only stages the change.
		revisions.saveRevision(AuthMigrator.REVISION_KEY, 1);
		Factory.getInstance(IUnitOfWork.class).commit();
		AuthMigrator.migrate();
		assertEquals(1, service.findAllInstances().size());
		// The password moved back from the old column is read again, and the revision is 2 once
		// more.
		assertEquals("annPw", service.findCredForUser(id, 11).getPassword());
		assertEquals(2, revisions.findCurrentRevision(AuthMigrator.REVISION_KEY));
	}
}
