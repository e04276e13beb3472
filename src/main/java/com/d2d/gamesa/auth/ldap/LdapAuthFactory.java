/*
 * Keeps one process-wide factory that loads the LDAP configuration and the search cache, and hands
 * out user and group repository objects built on that configuration. getFactory must run before
 * the static helpers getMessage, getCACertsFilePath and getSearchCache, because those read static
 * fields set only by the private constructors. Providers and a default provider group can be added
 * to the shared configuration after creation. Each repository request checks that configuration is
 * loaded and then builds a fresh repository object.
 */
package com.d2d.gamesa.auth.ldap;

import com.d2d.gamesa.auth.IGroupRepository;
import com.d2d.gamesa.auth.IUserRepository;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.cache.AuthCache;
import com.d2d.gamesa.auth.ldap.config.LdapFactoryConfig;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;
import com.d2d.gamesa.auth.ldap.group.LdapGroupRepositoryImpl;
import com.d2d.gamesa.auth.ldap.user.LdapUserRepositoryImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LdapAuthFactory implements Serializable {
	
	public static Logger log = Logger.getLogger(LdapAuthFactory.class);
	private static LdapAuthFactory mFactoryInstance;
	/**
	 * Static and assigned only inside a constructor, so it stays null until getFactory has run.
	 */
	private static LdapFactoryConfig mFactoryConfig;
	private static AuthCache mSearchCache; 
		
	private LdapAuthFactory() {
		
		// An LdapAuthException while loading is logged, not thrown, so getFactory still returns an
		// instance; the search cache may then be left unset.
		try {
			// Loads the properties file for config
			mFactoryConfig = new LdapFactoryConfig();
			mSearchCache = new AuthCache(mFactoryConfig.getEHCacheConfigFile());
			mSearchCache.initCache(mFactoryConfig.getEHCacheName());
		} catch (LdapAuthException e) {
			log.error("Error creating factory ", e);
		}
	}
		
	private LdapAuthFactory(String configFile) {
		
		try {
			// Loads the properties file for config
			mFactoryConfig = new LdapFactoryConfig(configFile);
			mSearchCache = new AuthCache(mFactoryConfig.getEHCacheConfigFile());
			mSearchCache.initCache(mFactoryConfig.getEHCacheName());
		} catch (LdapAuthException e) {
			log.error("Error creating factory ", e);
		}
	}
	
	public static LdapAuthFactory getFactory() {
		// Created lazily on the first call; later calls return the same instance.
		if (mFactoryInstance == null) {
			mFactoryInstance = new LdapAuthFactory();
		}

		return mFactoryInstance;
	}
	
	public static LdapAuthFactory getFactory(String configFile) {
		// Once any getFactory call has created the instance, the configFile given here is ignored
		// and the existing factory is returned.
		if (mFactoryInstance == null) {
			mFactoryInstance = new LdapAuthFactory(configFile);
		}

		return mFactoryInstance;
	}
	
	/**
	 * Allows add a provider
	 * 
	 * @param properties {@link Properties} Properties to add
	 */
	public void addProvider(Properties properties) {
		// Wraps the single provider in a one-element list so that loading always goes through
		// addProviders.
		List<Properties> lProperties = new ArrayList<Properties> ();
		lProperties.add(properties);
		this.addProviders(lProperties);
	}
	
	/**
	 * Allows add a list of providers
	 * 
	 * @param lProperties {@link List} &lt;{@link Properties} &gt;  Properties to add
	 */
	public void addProviders(List<Properties> lProperties) {
		mFactoryConfig.load(lProperties);
	}
	
	/**
	 * Allows set the the default provider group to take
	 * 
	 * @param defaultProviderGroup {@link String} 
	 */
	public void setDefaultProviderGroup(String defaultProviderGroup) {
		mFactoryConfig.setDefaultProviderGroup(defaultProviderGroup);
	}
	
	public IUserRepository getLdapUserRepository() throws LdapAuthException {
		return getLdapUserRepository(null);
	}
	
	/**
	 * Method that created the ldap auth object.
	 * 
	 * @param defaultLanguage {@link String} Language for error messages.
	 * @return ldap implementation of {@link IUserRepository}
	 * @throws LdapAuthException
	 */
	public IUserRepository getLdapUserRepository(String defaultLanguage) throws LdapAuthException {
		return getLdapUserRepository(defaultLanguage, null);
	}
	
	public IUserRepository getLdapUserRepository(String defaultLanguage, String providerGroup) throws LdapAuthException {
		
		// Fails with ERROR_CONFIGURATION_NOT_LOADED before anything is built. The shorter
		// overloads reach here with null language and null provider group, and both are passed on
		// as given.
		if (!mFactoryConfig.loadedConfig()) {
			throw new LdapAuthException(UserRepositoryException.ERROR_CONFIGURATION_NOT_LOADED);
		}

		LdapUserRepositoryImpl auth = new LdapUserRepositoryImpl(mFactoryConfig, providerGroup);
		auth.setDefaultLanguage(defaultLanguage);
		return auth;
	}
	
	public IGroupRepository getLdapGroupRepository() throws LdapAuthException {
		return getLdapGroupRepository(null);
	}
	
	/**
	 * Method that created the ldap group search operation object.
	 * 
	 * @param defaultLanguage {@link String} Language for error messages.
	 * @return ldap implementation of {@link IGroupRepository}
	 * @throws LdapAuthException
	 */
	public IGroupRepository getLdapGroupRepository(String defaultLanguage) throws LdapAuthException {
		return getLdapGroupRepository(defaultLanguage, null);
	}
	
	public IGroupRepository getLdapGroupRepository(String defaultLanguage, String providerGroup) throws LdapAuthException {
		
		// Same loaded-configuration check as for the user repository, with the same null
		// pass-through from the shorter overloads.
		if (!mFactoryConfig.loadedConfig()) {
			throw new LdapAuthException(UserRepositoryException.ERROR_CONFIGURATION_NOT_LOADED);
		}

		LdapGroupRepositoryImpl auth = new LdapGroupRepositoryImpl(mFactoryConfig, providerGroup);
		auth.setDefaultLanguage(defaultLanguage);
		return auth;
	}
	
	
	public static String getMessage(String key) {
		return LdapAuthFactory.getMessage(key, null);
	}
	
	public static String getMessage(String key, Locale locale) {
		// Without a locale, the default language code is turned into a Locale, so messages fall
		// back to that language.
		locale = (locale == null ? getLocaleFromLanguage(LdapFactoryConfig.DEFAULT_LANGUAGE) : locale);
		return mFactoryConfig.getMessage(key, locale);
	}
	
	public void setLdapAuthLogger(String logger) {
		mFactoryConfig.setLdapAuthLogger(logger);
	}
	
	public static String getCACertsFilePath() {
		return mFactoryConfig.getCACertsFilePath();
	}
	
	public static AuthCache getSearchCache() {
		return mSearchCache;
	}
	
	/**
	 * Splits on underscores and uses up to three parts as language, country and variant: "es"
	 * gives Locale("es") and "es_ES" gives Locale("es","ES"). Four or more parts return null, and
	 * languageCode must not be null.
	 */
	public static Locale getLocaleFromLanguage(String languageCode) {
		
		Locale locale = null;
		String []localeParts = languageCode.split("_");
		if (localeParts.length == 1) {
			locale = new Locale(localeParts[0]);
		} else if (localeParts.length == 2) {
			locale = new Locale(localeParts[0], localeParts[1]);	
		} else if (localeParts.length == 3) {
			locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
		}
		return locale;
	}
}
