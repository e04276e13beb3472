package com.d2d.gamesa.auth.ldap.context;

import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * An open connection to a provider, with the operations the repositories use.
 * 
 *
 */
public interface ILdapContextFacade {

	/**
	 * Searches the entries that match the filter under the provider's base distinguished name.
	 * 
	 * @param filter {@link String} ldap search filter.
	 * @param controls {@link SearchControls}
	 * @return {@link NamingEnumeration} of {@link SearchResult}
	 * @throws LdapAuthException
	 */
	public NamingEnumeration<SearchResult> search(String filter, SearchControls controls) throws LdapAuthException;

	/**
	 * Modifies the attributes of an entry.
	 * 
	 * @param dn {@link String} Entry distinguished name.
	 * @param mods {@link ModificationItem} array with the changes.
	 * @throws LdapAuthException
	 */
	public void modifyAttributes(String dn, ModificationItem[] mods) throws LdapAuthException;

	/**
	 * Closes the connection.
	 * 
	 * @throws LdapAuthException
	 */
	public void close() throws LdapAuthException;
}
