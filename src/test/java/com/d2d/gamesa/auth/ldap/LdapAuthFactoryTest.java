/*
 * Tests that a factory built from a properties file that does not exist refuses both repositories
 * with the configuration-not-loaded code until providers are added at runtime. The user
 * repository's provider list follows the current default provider group, which
 * setDefaultProviderGroup switches.
 */
package com.d2d.gamesa.auth.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.config.LdapProvider;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;
import com.d2d.gamesa.auth.ldap.user.LdapUserRepositoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class LdapAuthFactoryTest {

	private static Properties provider(String group, String name) {
		Properties properties = new Properties();
		properties.setProperty("group", group);
		properties.setProperty("name", name);
		properties.setProperty("url", "ldap://" + name + ":389");
		return properties;
	}

	private static List<String> providers(LdapAuthFactory factory) throws Exception {
		List<String> names = new ArrayList<String>();
		// The cast reaches the provider group the repository uses, so the test can list its
		// providers' names in order.
		for (LdapProvider provider : ((LdapUserRepositoryImpl) factory.getLdapUserRepository()).getProviderGroup().getProviders()) {
			names.add(provider.getName());
		}
		return names;
	}

	@Test
	public void repositoriesOnceAProviderIsAdded() throws Exception {
		LdapAuthFactory factory = LdapAuthFactory.getFactory("/missing.properties");
		assertEquals(UserRepositoryException.ERROR_CONFIGURATION_NOT_LOADED,
				assertThrows(LdapAuthException.class, () -> factory.getLdapUserRepository()).getCode());
		assertEquals(UserRepositoryException.ERROR_CONFIGURATION_NOT_LOADED,
				assertThrows(LdapAuthException.class, () -> factory.getLdapGroupRepository()).getCode());

		factory.addProviders(Arrays.asList(provider("central", "main"), provider("branch", "office")));
		factory.addProvider(provider("central", "backup"));
		// The central group is expected here; "backup", added on its own, follows "main", and
		// "office" is left out because it is in "branch".
		assertEquals(Arrays.asList("main", "backup"), providers(factory));
		factory.setDefaultProviderGroup("branch");
		assertEquals(Arrays.asList("office"), providers(factory));
		// There is no assertion: the call passes as long as it no longer throws once providers
		// exist.
		factory.getLdapGroupRepository();
	}
}
