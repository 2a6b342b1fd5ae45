package com.obviro.nva.auth;

import com.obviro.common.binder.Factory;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.impl.ApplicationAuthService;
import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.common.IDataRevisionService;
import com.obviro.synergy.persistence.Encryptor;
import com.obviro.synergy.util.LiferaySQLUtil;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts legacy domain credentials from netview_DomainCreds into RC application instances.
 * 
 */
public class AuthMigrator
{
   private static final Log LOG = LogFactory.getLog(AuthMigrator.class);

   static final String REVISION_KEY = "AuthMigration";
   static final int REV_INITIAL_INSTALL = 1;
   static final int REV_COLUMN_RENAME = 2;
   /**
    * Target revision; any other stored revision, higher ones included, triggers run().
    */
   static final int REVISION = REV_COLUMN_RENAME;

   IAppAuthService service;

   AuthMigrator()
   {
   }

   private void migrateData() throws Exception
   {
      Connection connection = null;
      try
      {
         connection = LiferaySQLUtil.getConnection();
      }
      catch (Throwable t)
      {
         LOG.error(t.getMessage(), t);
         LOG.warn("Skipping Auth Migration.  This may be due to not being able to connect to the database");
         // A missing connection skips migration; run() still saves the revision and commits.
         return;
      }
      try
      {
         service = Factory.getInstance(IAppAuthService.class);

         // Get info from legacy tables.
         ResultSet domains = getLegacyDomains(connection);
         // Null means the legacy table could not be read, so nothing is migrated.
         if (domains != null)
         {
            while (domains.next())
            {
               // Get legacy domain data
               long domainId = domains.getLong(1);
               String name = domains.getString(2);

               // Convert to new Domain
               RCAppInstance instance = new RCAppInstance(name);

               List<String> servers = getDomainServers(domainId, connection);
               // Null here means either no server rows or an unreadable table; both skip the
               // domain.
               if (servers == null)
               {
                  // Do not save instance if there are no servers
                  continue;
               }
               instance.setServers(servers);

               // Convert and associate netview_DomainCreds to old domains
               associateUserCredsForDomain(domainId, instance, connection);
               service.save(instance);
            }
         }
      }
      finally
      {
         // Closing the connection also closes the statements and result sets created on it.
         connection.close();
      }
   }

   /**
    * Failures are printed and swallowed, so the instance is still saved with whatever credentials
    * were added.
    */
   private void associateUserCredsForDomain(long domainId, RCAppInstance instance, Connection c)
   {
      try
      {
         ResultSet rs = c.createStatement().executeQuery(
               "SELECT userId, userName, password_ FROM netview_DomainCreds WHERE domainId = "
                     + domainId);
         while (rs.next())
         {
            instance.addUserCredential(rs.getLong(1), rs.getString(2), translateLegacyPassword(rs.getString(3)));
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
   }
   
   /**
    * Check to see if password was encrypted.  If so, decrypt and return plain password
    * @param password
    * @return plain password
    */
   private String translateLegacyPassword(String password)
   {
      // Only values ending in "==" are treated as encrypted; blank and null values pass through
      // unchanged.
      if (password != null && password.trim().length() > 0 && password.endsWith("=="))
      {
         return Encryptor.decrypt(password);
      }
      return password;
   }

   /**
    * Get all servers associated to the passed domainId
    * @param domainId
    * @param c
    * @return List of servers associated to the passed domainId
    */
   private List<String> getDomainServers(long domainId, Connection c)
   {
      try
      {
         ResultSet rs = c.createStatement().executeQuery(
               "SELECT ipAddress FROM netview_DomainServer WHERE domainId = " + domainId);
         
         // Stays null when no rows match, so callers never get an empty list.
         List<String> results = null;
         while (rs.next())
         {
            if (results == null)
               results = Lists.newArrayList();
            results.add(rs.getString(1));
         }
         return results;
      }
      catch (Throwable e)
      {
         // Expected if table was not found.
      }
      return null;
   }

   /**
    * Get all rows in the netview_UserDomain table
    * @param c
    * @return All rows in the netview_UserDomain table
    */
   private ResultSet getLegacyDomains(Connection c)
   {
      try
      {
         return c.createStatement().executeQuery("SELECT domainId, name FROM netview_UserDomain");
      }
      catch (Throwable e)
      {
         // Expected if table was not found.
      }
      return null;
   }

   public void run()
   {
      IDataRevisionService revisionService = Factory.getInstance(IDataRevisionService.class);
      int revision = revisionService.findCurrentRevision(REVISION_KEY);
      // Runs once per revision change; after a successful commit later calls do nothing.
      if (revision != REVISION)
      {
         try
         {
            LOG.info("Migrating RC Application Creds...");

            IUnitOfWork uow = Factory.getInstance(IUnitOfWork.class);
            // Below REV_INITIAL_INSTALL means nothing was migrated yet; migrateData is then the
            // only step, without migratePost.
            if (revision < REV_INITIAL_INSTALL)
            {
               migrateData();
            }
            else if (revision == REV_INITIAL_INSTALL)
            {
               // Data is already migrated; only the post-migration step runs.
               ApplicationAuthService authService = Factory.getInstance(ApplicationAuthService.class);
               authService.migratePost(revision);
            }
            // Saved even when migrateData returned early, so a skipped migration is not retried.
            revisionService.saveRevision(REVISION_KEY, REVISION);
            uow.commit();
         }
         catch (Throwable t)
         {
            // On failure the revision is not committed, so the next run tries again.
            LOG.error("Error migration credentials to new format:", t);
         }
      }
   }

   public static void migrate()
   {
      Factory.getInstance(AuthMigrator.class).run();
   }
}
