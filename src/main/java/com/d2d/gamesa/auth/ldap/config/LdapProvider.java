package com.d2d.gamesa.auth.ldap.config;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A directory server where the users are searched and authenticated, read from the keys
 * name, group, url, baseDN, user, password, active, loginField and loginFields.
 * 
 *
 */
public class LdapProvider implements Serializable {

	private String mName;
	private String mGroup;
	private String mUrl;
	private String mBaseDN;
	private String mUser;
	private String mPassword;
	private boolean mActive;
	private String mDefaultLoginField;
	private List<String> mLoginFields;

	public LdapProvider(Properties properties) {
		mUrl = properties.getProperty("url");
		mName = properties.getProperty("name", mUrl);
		mGroup = properties.getProperty("group", LdapFactoryConfig.DEFAULT_PROVIDER_GROUP);
		mBaseDN = properties.getProperty("baseDN", "");
		mUser = properties.getProperty("user");
		mPassword = properties.getProperty("password", "");
		mActive = Boolean.parseBoolean(properties.getProperty("active", "true"));
		mDefaultLoginField = properties.getProperty("loginField", "sAMAccountName");
		mLoginFields = Arrays.asList(properties.getProperty("loginFields", mDefaultLoginField).split("\\s*,\\s*"));
	}

	public String getName() {
		return mName;
	}

	public String getGroup() {
		return mGroup;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getBaseDN() {
		return mBaseDN;
	}

	/**
	 * @return {@link String} distinguished name of the account used to search, null for anonymous searches.
	 */
	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}

	public boolean isActive() {
		return mActive;
	}

	public String getDefaultLoginField() {
		return mDefaultLoginField;
	}

	/**
	 * Checks that the users of this provider can log in with the field given.
	 * 
	 * @param loginField {@link String} ldap attribute name.
	 * @return {@link String} the field as the provider names it.
	 * @throws LdapAuthException ERROR_INCORRECT_LOGIN_FIELD when the provider does not allow the field.
	 */
	public String checkValidLoginField(String loginField) throws LdapAuthException {
		for (String field : mLoginFields) {
			if (field.equalsIgnoreCase(loginField)) {
				return field;
			}
		}
		throw new LdapAuthException(UserRepositoryException.ERROR_INCORRECT_LOGIN_FIELD);
	}
}
