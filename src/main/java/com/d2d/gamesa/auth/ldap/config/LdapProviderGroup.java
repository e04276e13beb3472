package com.d2d.gamesa.auth.ldap.config;

import com.d2d.gamesa.auth.ldap.LdapAuthFactory;
import com.d2d.gamesa.auth.ldap.context.ILdapContextFacade;
import com.d2d.gamesa.auth.ldap.context.LdapContextFacadeImpl;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * The providers that serve the same users, tried in the order of the config.
 * 
 *
 */
public class LdapProviderGroup implements Serializable {

	/** Connect timeout in milliseconds; with it JNDI does the SSL handshake in the calling thread, so an untrusted certificate is reported as such. */
	private static final String CONNECT_TIMEOUT = "10000";

	private List<LdapProvider> mProviders = new ArrayList<LdapProvider>();

	public List<LdapProvider> getProviders() {
		return mProviders;
	}

	/**
	 * @return the position, from 1, of the last active provider: the repositories throw the error of that one.
	 */
	public int getLastActivePosition() {
		// Stays 0 when no provider is active. Example: active, active, inactive gives 2.
		int position = 0;
		for (int i = 0; i < mProviders.size(); i++) {
			if (mProviders.get(i).isActive()) {
				position = i + 1;
			}
		}
		return position;
	}

	/**
	 * Opens a connection to the provider. It binds with the principal and credentials of the environment
	 * when they are given, else with the provider's search account.
	 * 
	 * @param env {@link Hashtable} JNDI environment.
	 * @param provider {@link LdapProvider}
	 * @return {@link ILdapContextFacade} open on the provider.
	 * @throws LdapAuthException
	 */
	public ILdapContextFacade getContext(Hashtable<String, String> env, LdapProvider provider) throws LdapAuthException {
		String language = env.get(Context.LANGUAGE);
		Locale locale = (language == null ? null : LdapAuthFactory.getLocaleFromLanguage(language));
		// A copy, so the puts below never change the caller's environment.
		Hashtable<String, String> ldapEnv = new Hashtable<String, String>(env);
		ldapEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ldapEnv.put(Context.PROVIDER_URL, provider.getUrl());
		// Makes JNDI return objectSid as byte[] instead of a String, which would garble the binary
		// SID.
		ldapEnv.put("java.naming.ldap.attributes.binary", "objectSid");
		ldapEnv.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT);
		// A principal in env means the bind is made as that user, so the search account is not
		// used. A provider without a user adds no credentials.
		if (!env.containsKey(Context.SECURITY_PRINCIPAL) && provider.getUser() != null) {
			ldapEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
			ldapEnv.put(Context.SECURITY_PRINCIPAL, provider.getUser());
			ldapEnv.put(Context.SECURITY_CREDENTIALS, provider.getPassword());
		}
		// JNDI builds the named factory through its static getDefault() at connect time. Without a
		// CA certs file, the JVM's default trust applies.
		if (provider.getUrl().startsWith("ldaps:") && LdapAuthFactory.getCACertsFilePath() != null) {
			ldapEnv.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
		}
		try {
			return new LdapContextFacadeImpl(new InitialDirContext(ldapEnv), provider.getBaseDN(), locale);
		} catch (NamingException e) {
			// The message follows the language of env, or the default when there is none.
			throw new LdapAuthException(e, locale);
		}
	}
}
