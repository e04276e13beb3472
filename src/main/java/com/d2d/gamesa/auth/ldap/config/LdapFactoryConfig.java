package com.d2d.gamesa.auth.ldap.config;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Config of the factory, read from a properties file in the classpath. Every key is optional but the
 * url of each provider:
 * ldap.defaultProviderGroup, ldap.pageSize, ldap.preferredLanguages, ldap.defaultPreferredLanguage,
 * ldap.ehcache.configFile, ldap.ehcache.name, ldap.authLogger, ldap.caCertsFile and, for each provider,
 * ldap.provider.&lt;n&gt;.name|group|url|baseDN|user|password|active|loginField|loginFields.
 * 
 *
 */
public class LdapFactoryConfig implements Serializable {

	private static Logger log = Logger.getLogger(LdapFactoryConfig.class);

	public static final String DEFAULT_LANGUAGE = "en";
	public static final String DEFAULT_CONFIG_FILE = "/ldapauth.properties";
	public static final String DEFAULT_PROVIDER_GROUP = "default";
	public static final String DEFAULT_EHCACHE_NAME = "ldapSearchCache";
	private static final String MESSAGES_BUNDLE = "com.d2d.gamesa.auth.ldap.config.messages";
	private static final String PROVIDER_PREFIX = "ldap.provider.";

	private Map<String, LdapProviderGroup> mGroups = new LinkedHashMap<String, LdapProviderGroup>();
	private String mDefaultProviderGroup;
	private int mDefaultPageSize;
	private List<String> mPreferredLanguages;
	private String mDefaultPreferredLanguage;
	private String mEHCacheConfigFile;
	private String mEHCacheName;
	private String mLdapAuthLogger;
	private String mCACertsFilePath;

	public LdapFactoryConfig() throws LdapAuthException {
		this(DEFAULT_CONFIG_FILE);
	}

	/**
	 * Reads the config file. A missing file leaves a config with no providers.
	 * 
	 * @param configFile {@link String} classpath resource, e.g. /ldapauth.properties
	 * @throws LdapAuthException ERROR_CONFIGURATION_INCORRECT when the file can't be read.
	 */
	public LdapFactoryConfig(String configFile) throws LdapAuthException {
		Properties properties = new Properties();
		// one block of keys a provider, in the order of their numbers
		Map<Integer, Properties> providers = new TreeMap<Integer, Properties>();
		try {
			InputStream in = LdapFactoryConfig.class.getResourceAsStream(configFile);
			if (in == null) {
				log.warn("unable to find config file: " + configFile + ", no provider loaded");
			} else {
				properties.load(in);
				in.close();
			}
			mDefaultPageSize = Integer.parseInt(properties.getProperty("ldap.pageSize", "20"));
			for (String key : properties.stringPropertyNames()) {
				if (key.startsWith(PROVIDER_PREFIX)) {
					String[] parts = key.substring(PROVIDER_PREFIX.length()).split("\\.", 2);
					Integer number = Integer.valueOf(parts[0]);
					if (!providers.containsKey(number)) {
						providers.put(number, new Properties());
					}
					providers.get(number).setProperty(parts[1], properties.getProperty(key));
				}
			}
		} catch (IOException | RuntimeException e) {
			log.error("error reading config file: " + configFile, e);
			throw new LdapAuthException(UserRepositoryException.ERROR_CONFIGURATION_INCORRECT);
		}
		mDefaultProviderGroup = properties.getProperty("ldap.defaultProviderGroup");
		mDefaultPreferredLanguage = properties.getProperty("ldap.defaultPreferredLanguage", DEFAULT_LANGUAGE);
		mPreferredLanguages = Arrays.asList(properties.getProperty("ldap.preferredLanguages", mDefaultPreferredLanguage).replace('-', '_').split("\\s*,\\s*"));
		mEHCacheConfigFile = properties.getProperty("ldap.ehcache.configFile");
		mEHCacheName = properties.getProperty("ldap.ehcache.name", DEFAULT_EHCACHE_NAME);
		mLdapAuthLogger = properties.getProperty("ldap.authLogger");
		mCACertsFilePath = properties.getProperty("ldap.caCertsFile");
		load(new ArrayList<Properties>(providers.values()));
	}

	/**
	 * Adds providers, each given by its keys without the ldap.provider.&lt;n&gt;. prefix.
	 * 
	 * @param lProperties {@link List} of {@link Properties}, one a provider.
	 */
	public void load(List<Properties> lProperties) {
		for (Properties properties : lProperties) {
			LdapProvider provider = new LdapProvider(properties);
			if (provider.getUrl() == null) {
				log.warn("provider " + provider.getName() + " without url, not loaded");
				continue;
			}
			LdapProviderGroup group = mGroups.get(provider.getGroup());
			if (group == null) {
				group = new LdapProviderGroup();
				mGroups.put(provider.getGroup(), group);
			}
			group.getProviders().add(provider);
		}
	}

	/**
	 * @return true when a provider has been loaded.
	 */
	public boolean loadedConfig() {
		return !mGroups.isEmpty();
	}

	/**
	 * Gets a provider group.
	 * 
	 * @param providerGroup {@link String} group name, null for the default one.
	 * @return {@link LdapProviderGroup}, the configured default or else the first loaded when the name is null.
	 */
	public LdapProviderGroup getGroupConfig(String providerGroup) {
		if (providerGroup == null) {
			providerGroup = mDefaultProviderGroup;
		}
		if (providerGroup == null && loadedConfig()) {
			providerGroup = mGroups.keySet().iterator().next();
		}
		return mGroups.get(providerGroup);
	}

	public void setDefaultProviderGroup(String defaultProviderGroup) {
		mDefaultProviderGroup = defaultProviderGroup;
	}

	public int getDefaultPageSize() {
		return mDefaultPageSize;
	}

	/**
	 * @param language {@link String} e.g. es_ES
	 * @return true when the language is one of the preferred languages of the config.
	 */
	public boolean isValidPreferredLanguage(String language) {
		return mPreferredLanguages.contains(language);
	}

	public String getDefaultPreferredLanguage() {
		return mDefaultPreferredLanguage;
	}

	public String getEHCacheConfigFile() {
		return mEHCacheConfigFile;
	}

	public String getEHCacheName() {
		return mEHCacheName;
	}

	public String getLdapAuthLogger() {
		return mLdapAuthLogger;
	}

	public void setLdapAuthLogger(String ldapAuthLogger) {
		mLdapAuthLogger = ldapAuthLogger;
	}

	public String getCACertsFilePath() {
		return mCACertsFilePath;
	}

	/**
	 * Gets a text of the messages bundle, in English when the locale has none of its own.
	 * 
	 * @param key {@link String} e.g. error.3 for the code 3.
	 * @param locale {@link Locale}
	 * @return {@link String} with the text.
	 */
	public String getMessage(String key, Locale locale) {
		return ResourceBundle.getBundle(MESSAGES_BUNDLE, locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
	}
}
