/*
 * Checks LdapFactoryConfig against a test properties file on the classpath, and against a file
 * that does not exist, where the built-in defaults stay and no provider group exists. It also
 * checks how LdapProvider parses its login fields and validates a requested one.
 */
package com.d2d.gamesa.auth.ldap.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.util.Properties;

import org.junit.Test;

public class LdapFactoryConfigTest {

	@Test
	public void readsProvidersAndSettingsOfTheConfigFile() throws Exception {
		LdapFactoryConfig config = new LdapFactoryConfig("/ldapauth-config-test.properties");
		// With null, the expected group is the one holding "main" and "backup", not the
		// DEFAULT_PROVIDER_GROUP group checked below.
		LdapProviderGroup central = config.getGroupConfig(null);
		assertEquals(2, central.getProviders().size());
		assertEquals("main", central.getProviders().get(0).getName());
		assertEquals("backup", central.getProviders().get(1).getName());
		// the provider without url is left out
		assertEquals(1, config.getGroupConfig(LdapFactoryConfig.DEFAULT_PROVIDER_GROUP).getProviders().size());
		LdapProvider other = config.getGroupConfig(LdapFactoryConfig.DEFAULT_PROVIDER_GROUP).getProviders().get(0);
		assertEquals("ldap://other:389", other.getUrl());
		// A provider can be loaded yet marked inactive; the file is expected to switch "other"
		// off.
		assertFalse(other.isActive());
		assertEquals(5, config.getDefaultPageSize());
		assertTrue(config.isValidPreferredLanguage("es_ES"));
		// "es_ES" is accepted and "fr" is not, so the accepted languages come from the file's
		// settings, not from any language at all.
		assertFalse(config.isValidPreferredLanguage("fr"));
		assertEquals("es", config.getDefaultPreferredLanguage());
		assertEquals("testCache", config.getEHCacheName());
	}

	@Test
	public void missingConfigFileLeavesDefaultsAndNoProvider() throws Exception {
		LdapFactoryConfig config = new LdapFactoryConfig("/missing.properties");
		assertFalse(config.loadedConfig());
		// With no file there is no group at all, so the lookup gives null rather than an empty
		// group.
		assertNull(config.getGroupConfig(null));
		// 20 is the page size kept without a file, against the 5 read from the test file.
		assertEquals(20, config.getDefaultPageSize());
		assertEquals(LdapFactoryConfig.DEFAULT_LANGUAGE, config.getDefaultPreferredLanguage());
		assertTrue(config.isValidPreferredLanguage(LdapFactoryConfig.DEFAULT_LANGUAGE));
		assertEquals(LdapFactoryConfig.DEFAULT_EHCACHE_NAME, config.getEHCacheName());
	}

	@Test
	public void loginFieldMustBeOneOfTheProvider() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("url", "ldap://main:389");
		// Fields are comma-separated with a space after the comma; the first, trimmed, becomes the
		// default login field.
		properties.setProperty("loginFields", "sAMAccountName, mail");
		LdapProvider provider = new LdapProvider(properties);
		assertEquals("sAMAccountName", provider.getDefaultLoginField());
		// The match ignores case, but the provider's own spelling is returned.
		assertEquals("mail", provider.checkValidLoginField("MAIL"));
		assertEquals(UserRepositoryException.ERROR_INCORRECT_LOGIN_FIELD,
				assertThrows(LdapAuthException.class, () -> provider.checkValidLoginField("employeeID")).getCode());
	}
}
