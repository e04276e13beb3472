/*
 * Drives LdapAuthFactory against an ActiveDirectoryStandIn started once for the whole class.
 * startDirectory registers several provider groups, built by provider(), whose order of active,
 * inactive and unreachable providers sets up the failover cases the tests check. Tests share the
 * static factory, its search cache and the directory, so a password or language written by one
 * test stays for the tests run after it. Assertions go through names(), which sorts the results,
 * and code(), which returns the code of the expected LdapAuthException.
 */
package com.d2d.gamesa.auth.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import activedirectory.ActiveDirectoryStandIn;

import com.d2d.gamesa.auth.IGroup;
import com.d2d.gamesa.auth.IGroupRepository;
import com.d2d.gamesa.auth.ISearchResult;
import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.IUserRepository;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;
import com.d2d.gamesa.auth.ldap.user.LdapUserRepositoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * What the library does, from LdapAuthFactory, against the Active Directory stand-in of stubs/.
 */
public class ActiveDirectoryTest {

	private static final String ENGINEERING = "CN=Engineering,OU=Groups,DC=example,DC=com";
	private static final String STAFF = "CN=Staff,OU=Groups,DC=example,DC=com";
	private static final String COMMITTEE = "CN=Committee,OU=Groups,DC=example,DC=com";
	private static final String BOARD = "CN=Board,OU=Groups,DC=example,DC=com";
	/**
	 * The backslash escapes the comma inside the CN value, so the searches below check that an
	 * escaped name survives a filter.
	 */
	private static final String PROJECTS = "CN=Projects\\, EU,OU=Groups,DC=example,DC=com";
	private static final String PEREZ = "CN=Perez\\, Luis (Ext),OU=Users,DC=example,DC=com";
	/**
	 * Port 1 is used as an address no server is expected to answer, which makes the connection
	 * fail and the group move on to its next provider.
	 */
	private static final String UNREACHABLE = "ldap://localhost:1";

	private static ActiveDirectoryStandIn standIn;
	private static LdapAuthFactory factory;
	private static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// a connection that the library leaves open soon leaves no room for the next ones
		System.setProperty("standin.maxConnections", "5");
		// Ports are read back with getPort instead of being fixed; the server in
		// ldapsTrustsTheConfiguredCACerts gets a different key store path and its certificate is
		// rejected.
		standIn = new ActiveDirectoryStandIn(0, 0, "target/standin-cacerts.jks");
		standIn.start();
		url = "ldap://localhost:" + standIn.getPort("ldap");
		// Providers are added after the properties are read, and addProvider files each one under
		// the group named by its group key.
		factory = LdapAuthFactory.getFactory("/ldapauth-test.properties");
		factory.addProvider(provider("standin", url, true));
		// Replicas has two live providers; failover starts with an unreachable one; down has an
		// inactive live one and then an unreachable one; primary has a live one before an
		// unreachable one; standby ends with an inactive one, so its last active position is 1 and
		// the first provider's error is the one thrown.
		factory.addProviders(Arrays.asList(provider("replicas", url, true), provider("replicas", url, true)));
		factory.addProviders(Arrays.asList(provider("failover", UNREACHABLE, true), provider("failover", url, true)));
		factory.addProviders(Arrays.asList(provider("down", url, false), provider("down", UNREACHABLE, true)));
		factory.addProviders(Arrays.asList(provider("primary", url, true), provider("primary", UNREACHABLE, true)));
		factory.addProviders(Arrays.asList(provider("standby", url, true), provider("standby", url, false)));
		factory.addProvider(provider("ldaps", "ldaps://localhost:" + standIn.getPort("ldaps"), true));
	}

	@AfterClass
	public static void stopDirectory() {
		standIn.shutDown();
	}

	/**
	 * Keys are named as LdapProvider reads them, without the ldap.provider.<n>. prefix;
	 * loginFields allows login by sAMAccountName or mail, which is why employeeID is refused in
	 * loginErrors.
	 */
	private static Properties provider(String group, String url, boolean active) {
		Properties properties = new Properties();
		properties.setProperty("group", group);
		properties.setProperty("url", url);
		properties.setProperty("active", String.valueOf(active));
		properties.setProperty("baseDN", ActiveDirectoryStandIn.BASE_DN);
		properties.setProperty("user", "CN=LDAP Search,OU=Users,DC=example,DC=com");
		properties.setProperty("password", "Search-2026");
		properties.setProperty("loginFields", "sAMAccountName,mail");
		return properties;
	}

	/**
	 * Sorting makes the assertions independent of the directory's result order; an entry that is
	 * neither IUser nor IGroup would throw ClassCastException.
	 */
	private static List<String> names(List<?> entries) {
		List<String> names = new ArrayList<String>();
		for (Object entry : entries) {
			names.add(entry instanceof IUser ? ((IUser) entry).getAlias() : ((IGroup) entry).getNombreCN());
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Any other exception, or none at all, fails the test instead of returning a code.
	 */
	private static int code(ThrowingRunnable call) {
		return assertThrows(LdapAuthException.class, call).getCode();
	}

	@Test
	public void loginGivesTheUserOfTheDirectory() throws Exception {
		IUserRepository users = factory.getLdapUserRepository();
		IUser ana = users.login("agarcia", "Ana-2026");
		assertEquals("Ana", ana.getNombre());
		assertEquals("Garcia", ana.getApellidos());
		assertEquals("ana.garcia@example.com", ana.getDireccionCorreo());
		assertEquals("+34 600 000 001", ana.getMovil());
		assertEquals("Example Corp", ana.getNombreEmpresa());
		// objectSid arrives as bytes because getContext declares it binary, and is shown in the
		// S-1-5-... text form.
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-1104", ((LdapEntryImpl) ana).getSid());
		assertEquals("es_ES", ana.getPreferredLanguage());
		assertEquals(Arrays.asList(ENGINEERING), ana.getGrupos());

		assertEquals("agarcia", users.login("ana.garcia@example.com", "Ana-2026", "mail").getAlias());
		// The fourth argument asks for nested groups: Staff appears because Engineering is a
		// member of it.
		IUser nested = ((LdapUserRepositoryImpl) users).login("agarcia", "Ana-2026", "sAMAccountName", true);
		assertEquals(Arrays.asList(ENGINEERING, STAFF), nested.getGrupos());
		// Board and Committee hold each other
		nested = ((LdapUserRepositoryImpl) users).login("lperez", "Luis-2026", "sAMAccountName", true);
		// Each group is listed once even though Board and Committee contain each other, so the
		// walk stops instead of looping.
		assertEquals(Arrays.asList(COMMITTEE, BOARD, PROJECTS), nested.getGrupos());
		// xx-XX is not one of the preferred languages
		assertEquals("en", users.login("bdiaz", "Bruno-2026").getPreferredLanguage());
	}

	@Test
	public void loginErrors() throws Exception {
		IUserRepository users = factory.getLdapUserRepository();
		assertEquals(UserRepositoryException.ERROR_EMPTY_PASSWORD, code(() -> users.login("agarcia", "")));
		assertEquals(UserRepositoryException.ERROR_INVALID_USER, code(() -> users.login("nobody", "Ana-2026")));
		assertEquals(UserRepositoryException.ERROR_INCORRECT_LOGIN_FIELD, code(() -> users.login("E1001", "Ana-2026", "employeeID")));
		LdapAuthException wrong = assertThrows(LdapAuthException.class, () -> users.login("agarcia", "Bruno-2026"));
		assertEquals(UserRepositoryException.ERROR_WRONG_PASSWORD, wrong.getCode());
		// in the user's language
		assertEquals("Contraseña incorrecta", wrong.getMessage());
	}

	@Test
	public void changePasswordOnReplicatedProviders() throws Exception {
		IUserRepository users = factory.getLdapUserRepository(null, "replicas");
		// A wrong old password gives ERROR_WRONG_PASSWORD before anything is written.
		assertEquals(UserRepositoryException.ERROR_WRONG_PASSWORD, code(() -> users.changePassword("pruiz", "Wrong-2026", "Pedro-2027")));
		users.changePassword("pruiz", "Pedro-2026", "Pedro-2027");
		assertEquals("pruiz", users.login("pruiz", "Pedro-2027").getAlias());
		// After the change, the old password fails and the new one logs in through the same
		// repository.
		assertEquals(UserRepositoryException.ERROR_WRONG_PASSWORD, code(() -> users.login("pruiz", "Pedro-2026")));
		// the last provider is inactive
		assertEquals(UserRepositoryException.ERROR_WRONG_PASSWORD, code(() -> factory.getLdapUserRepository(null, "standby").changePassword("pruiz", "Wrong-2026", "Pedro-2028")));
	}

	@Test
	public void changeLanguageWritesTheDirectory() throws Exception {
		IUserRepository users = factory.getLdapUserRepository();
		// Pages are counted from 0.
		IUser pedro = users.searchByField("sAMAccountName", "pruiz").getPage(0).get(0);
		// changed in the first provider, the second is not reached
		factory.getLdapUserRepository(null, "primary").changeLanguage(pedro, "en-US");
		// The filter text differs from any earlier search, so the result is read from the
		// directory and not the cache; en-US is stored as en_US.
		assertEquals("en_US", users.searchByFilter("(&(objectclass=person)(sAMAccountName=pruiz))").getPage(0).get(0).getPreferredLanguage());
	}

	@Test
	public void searchUsersInPages() throws Exception {
		IUserRepository users = factory.getLdapUserRepository();
		assertEquals(Arrays.asList("bdiaz"), names(users.searchByANR("Bru").getAllPages()));
		// coculta is hidden from address lists
		ISearchResult<IUser> company = users.searchByField("company", "Example Corp");
		assertEquals(Arrays.asList("agarcia", "bdiaz", "pruiz"), names(company.getAllPages()));
		// Three results in two pages, the second holding one, give a page size of 2 from the test
		// properties.
		assertEquals(2, company.getNumTotalPages());
		assertEquals(1, company.getPage(1).size());
		// Index 2 is past the last page, which is 1.
		assertEquals(UserRepositoryException.ERROR_INVALID_SEARCH_PAGE, code(() -> company.getPage(2)));

		Properties fields = new Properties();
		fields.setProperty("givenName", "Ana");
		fields.setProperty("sn", "Garcia");
		assertEquals(Arrays.asList("agarcia", "agarcia2"), names(users.searchByFields(fields).getAllPages()));
		fields.setProperty("givenName", "");
		fields.setProperty("sn", "");
		// Empty values leave no criterion, so nothing is found.
		assertEquals(0, users.searchByFields(fields).getNumTotalPages());
		// The empty givenName and sn stay in the map while distinguishedName alone selects the
		// entry.
		fields.setProperty("distinguishedName", PEREZ);
		assertEquals(Arrays.asList("lperez"), names(users.searchByFields(fields).getAllPages()));
		assertEquals(Arrays.asList("lperez"), names(users.searchByField("distinguishedName", PEREZ).getAllPages()));
		// The comma and parenthesis must be escaped inside the ANR filter for the search to parse.
		assertEquals(Arrays.asList("lperez"), names(users.searchByANR("Perez, Luis (").getAllPages()));

		ISearchResult<IUser> all = users.searchByFilter("(company=Example Corp)");
		// A raw filter also returns the entry that searchByField leaves out.
		assertEquals(Arrays.asList("agarcia", "bdiaz", "coculta", "pruiz"), names(all.getAllPages()));
		all.setPageSize(3);
		// With 4 results and a page size of 3, the pages hold 3 and 1.
		assertEquals(2, all.getNumTotalPages());
		// a filter that can't be parsed leaves no connection open
		for (int i = 0; i < 6; i++) {
			// Six failures exceed the limit of five connections, so an open connection left by
			// each would make the search that follows fail.
			assertEquals(UserRepositoryException.ERROR_GENERIC, code(() -> users.searchByFilter("(sAMAccountName=bdiaz")));
		}
		assertEquals(Arrays.asList("bdiaz"), names(users.searchByField("sAMAccountName", "bdiaz").getAllPages()));
	}

	@Test
	public void repeatedSearchComesFromTheCache() throws Exception {
		IUserRepository users = factory.getLdapUserRepository();
		ISearchResult<IUser> first = users.searchByFilter("(sAMAccountName=coculta)");
		users.changeLanguage(first.getPage(0).get(0), "es-ES");
		ISearchResult<IUser> again = users.searchByFilter("(sAMAccountName=coculta)");
		// The same filter text returns the same cached object, which still holds the language read
		// before the change.
		assertSame(first, again);
		assertNull(again.getPage(0).get(0).getPreferredLanguage());
		// The extra (& ) changes only the filter text, which is enough to miss the cache and read
		// the written value.
		assertEquals("es_ES", users.searchByFilter("(&(sAMAccountName=coculta))").getPage(0).get(0).getPreferredLanguage());
	}

	@Test
	public void groupsAndTheirMembers() throws Exception {
		IGroupRepository groups = factory.getLdapGroupRepository();
		assertTrue(groups.checkGroupExistance("Staff"));
		assertFalse(groups.checkGroupExistance("Nobody"));
		// through Engineering, nested in Staff
		assertTrue(groups.checkGroupContainsUserRecursive("Staff", "agarcia"));
		// the Ana Garcia in Managers is another user
		assertFalse(groups.checkGroupContainsUserRecursive("Managers", "agarcia"));
		// The comma in the group name is escaped when the group is looked up.
		assertTrue(groups.checkGroupContainsUserRecursive("Projects, EU", "lperez"));
		assertEquals(Arrays.asList("lperez"), names(groups.searchGroupUsersRecursive("Projects, EU").getAllPages()));
		assertEquals(Arrays.asList("Committee"), names(groups.searchUserGroups("lperez").getAllPages()));
		// Members of Engineering count as members of Staff in the recursive search.
		assertEquals(Arrays.asList("agarcia", "bdiaz", "coculta"), names(groups.searchGroupUsersRecursive("Staff").getAllPages()));
		assertEquals(Arrays.asList("Managers", "Staff"), names(groups.searchUserGroups("bdiaz").getAllPages()));
		assertEquals(Arrays.asList("Board", "Committee", "Engineering", "Managers", "Projects, EU", "Staff"),
				names(groups.searchGroupByFilter("(objectCategory=group)").getAllPages()));
		// not the cached groups of the other provider group
		assertEquals(0, factory.getLdapGroupRepository(null, "down").searchGroupByFilter("(objectCategory=group)").getNumTotalPages());
		// a filter that can't be parsed finds nothing and leaves no connection open
		for (int i = 0; i < 6; i++) {
			// The index makes each filter text new, so no failure is served from the cache.
			assertEquals(0, groups.searchGroupByFilter("(cn=Staff" + i).getNumTotalPages());
		}

		assertEquals(UserRepositoryException.ERROR_GROUP_NOT_FOUND, code(() -> groups.checkGroupContainsUserRecursive("Nobody", "agarcia")));
		assertEquals(UserRepositoryException.ERROR_GROUP_NOT_FOUND, code(() -> groups.searchGroupUsersRecursive("Nobody")));
		assertEquals(UserRepositoryException.ERROR_INVALID_USER, code(() -> groups.checkGroupContainsUserRecursive("Staff", "nobody")));
		assertEquals(UserRepositoryException.ERROR_INVALID_USER, code(() -> groups.searchUserGroups("coculta")));
	}

	@Test
	public void providerGroupFailsOverToTheNextProvider() throws Exception {
		// The first provider cannot be reached and the second answers the login.
		assertEquals("agarcia", factory.getLdapUserRepository(null, "failover").login("agarcia", "Ana-2026").getAlias());
		// the inactive provider is skipped and the other can't be reached
		assertEquals(UserRepositoryException.ERROR_NO_ROUTE_TO_HOST, code(() -> factory.getLdapUserRepository(null, "down").login("agarcia", "Ana-2026")));
		// the last provider is inactive
		assertEquals(UserRepositoryException.ERROR_INVALID_USER, code(() -> factory.getLdapUserRepository(null, "standby").login("nobody", "Ana-2026")));
	}

	@Test
	public void ldapsTrustsTheConfiguredCACerts() throws Exception {
		// The trusted key store lets the ldaps handshake succeed.
		assertEquals("agarcia", factory.getLdapUserRepository(null, "ldaps").login("agarcia", "Ana-2026").getAlias());
		ActiveDirectoryStandIn other = new ActiveDirectoryStandIn(0, 0, "target/other-cacerts.jks");
		other.start();
		try {
			// This provider stays in the shared factory after the test.
			factory.addProvider(provider("untrusted", "ldaps://localhost:" + other.getPort("ldaps"), true));
			// The handshake failure is found inside the CommunicationException and reported as
			// ERROR_NO_SSL_CERTIFICATE instead of as an unreachable host.
			assertEquals(UserRepositoryException.ERROR_NO_SSL_CERTIFICATE, code(() -> factory.getLdapUserRepository(null, "untrusted").login("agarcia", "Ana-2026")));
		} finally {
			// Shutting down in finally stops the second server even when the assertion fails.
			other.shutDown();
		}
	}
}
