/*
 * Wraps one JNDI directory context, set at construction, and turns every NamingException from
 * search, attribute changes or close into an LdapAuthException whose code is taken from the cause
 * and whose message uses the stored locale, which may be null.
 */
package com.d2d.gamesa.auth.ldap.context;

import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * JNDI implementation of {@link ILdapContextFacade}.
 * 
 *
 */
public class LdapContextFacadeImpl implements ILdapContextFacade {

	private DirContext mContext;
	private String mBaseDN;
	private Locale mLocale;

	public LdapContextFacadeImpl(DirContext context, String baseDN, Locale locale) {
		this.mContext = context;
		this.mBaseDN = baseDN;
		this.mLocale = locale;
	}

	public NamingEnumeration<SearchResult> search(String filter, SearchControls controls) throws LdapAuthException {
		try {
			// Every search starts at the base DN given to the constructor, with the filter applied
			// beneath it.
			return mContext.search(mBaseDN, filter, controls);
		} catch (NamingException e) {
			throw new LdapAuthException(e, mLocale);
		}
	}

	public void modifyAttributes(String dn, ModificationItem[] mods) throws LdapAuthException {
		try {
			// The dn goes to the context unchanged, without the base DN added.
			mContext.modifyAttributes(dn, mods);
		} catch (NamingException e) {
			throw new LdapAuthException(e, mLocale);
		}
	}

	public void close() throws LdapAuthException {
		try {
			mContext.close();
		} catch (NamingException e) {
			throw new LdapAuthException(e, mLocale);
		}
	}
}
