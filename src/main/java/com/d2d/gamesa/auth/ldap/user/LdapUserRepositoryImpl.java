/*
 * Authenticates users, changes their password or preferred language, and searches for users
 * against an ordered group of LDAP providers taken from the factory config. Each public operation
 * walks the group's provider list, skips inactive providers and stops at the first provider that
 * succeeds. An error is rethrown only when it happens at the group's last active position, and
 * login also rethrows once the user was found. Lookups build escaped search filters, run a subtree
 * search through a context from the provider group, and wrap each hit with LdapWrapperFactory. A
 * password check is a simple bind as the found user's DN, and search results are cached per
 * provider group and filter.
 */
package com.d2d.gamesa.auth.ldap.user;

import com.d2d.gamesa.auth.ISearchResult;
import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.IUserRepository;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.cache.AuthCache;
import com.d2d.gamesa.auth.ldap.LdapAuthFactory;
import com.d2d.gamesa.auth.ldap.LdapWrapperFactory;
import com.d2d.gamesa.auth.ldap.config.LdapFactoryConfig;
import com.d2d.gamesa.auth.ldap.config.LdapProvider;
import com.d2d.gamesa.auth.ldap.config.LdapProviderGroup;
import com.d2d.gamesa.auth.ldap.context.ILdapContextFacade;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapUserRepositoryImpl  implements IUserRepository,Serializable{
	private final static String EXTERNALURLPATTERN="megaco"; 
	
	private static Logger log = Logger.getLogger(LdapUserRepositoryImpl.class);
    private static final String SEARCH_FILTER_OBJECT_CLASS = "(objectclass=user)";
    private static final String SEARCH_FILTER_HIDE_FROM_ADDRESS = "(|(msExchHideFromAddressLists=FALSE)(!(msExchHideFromAddressLists=*)))";
    /**
     * Static, so every instance shares it and each constructor call resets it. All instances then
     * log through the logger named by the most recently built config, or through log when that
     * config names none.
     */
    private static Logger logAuth;
    
    /**
     * Supplies provider groups, page size and preferred-language rules. It must be non-null, since
     * the constructor dereferences it at once.
     */
    private LdapFactoryConfig mFactoryConfig;
    /**
     * Leaves the provider group name null, and getProviderGroup passes that null unchanged to
     * getGroupConfig.
     */
    public LdapUserRepositoryImpl(LdapFactoryConfig  factoryConfig) {
    	this(factoryConfig,null);
    }
    
    public LdapUserRepositoryImpl(LdapFactoryConfig  factoryConfig, String providerGroup) {
    	
    	this.mFactoryConfig=factoryConfig;
    	this.mProviderGroup=providerGroup;
    	if (this.mFactoryConfig.getLdapAuthLogger()!=null){
    		logAuth = Logger.getLogger(this.mFactoryConfig.getLdapAuthLogger());
    	}else{
    		logAuth = log;
    	}
    }
    /**
     * Group name used both to look up the provider group and as part of every search cache key. It
     * may be null.
     */
    private String mProviderGroup;
    /**
     * Sent as Context.LANGUAGE on searches and language changes when set. It stays null until
     * setDefaultLanguage receives a non-null value.
     */
    private String mDefaultLanguage;
    /**
     * Passed to every LdapAuthException and to the user wrappers. It stays null until
     * setDefaultLanguage runs.
     */
    private Locale mLocale;
    
    /**
     * Null is ignored and the previous values are kept. Hyphens become underscores before the
     * locale lookup, so "es-ES" is stored as "es_ES".
     */
    public void setDefaultLanguage(String defaultLanguage){
    	if (defaultLanguage==null)
    		return;
    	
    	if (defaultLanguage.contains("-"))
    		defaultLanguage=defaultLanguage.replace("-", "_");
    	mDefaultLanguage=defaultLanguage;
    	this.mLocale=LdapAuthFactory.getLocaleFromLanguage(mDefaultLanguage);
    	
    }
    
	/**
	 * Uses no login field and no nested groups, and forwards both to the four-argument overload.
	 */
	public IUser login(String username, String password)
			throws LdapAuthException {
		return login(username,password,null,false);
	}
	public IUser login(String username, String password, boolean includeNestedGroups)
			throws LdapAuthException {
		return login(username,password,null,includeNestedGroups);
	}
	
	/**
	 * Same provider walk as the four-argument overload, with nested groups off. The password is
	 * checked once, up front, so an empty password fails before any provider is contacted.
	 */
	public IUser login(String username, String password, String loginField) throws LdapAuthException{	
		if (password == null||password.equals("")){
			throw new LdapAuthException(UserRepositoryException.ERROR_EMPTY_PASSWORD,this.mLocale);
		}
		IUser user = null;
		LdapProviderGroup ldapProviderGroup=getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();
		// actualProvider counts every listed provider, inactive ones included. The comparison
		// below only matches when this value is the one-based list position of the last active
		// provider. Example: providers [A active, B inactive, C active] give 3, so a failure at A
		// (position 1) moves on and a failure at C (position 3) is rethrown.
		int numProviders=ldapProviderGroup.getLastActivePosition();
		int actualProvider=0;
		for (LdapProvider provider:listProviders) {
			actualProvider++;
			if (!provider.isActive()){
				continue;
			}
			try {
				logAuth.debug("login: attempt by user " + username);
				// When no entry matches, user is null and the private login throws
				// ERROR_INVALID_USER. That counts as a lookup failure, so the next provider is
				// tried.
				user = getLdapUser(username, loginField,provider, false);
				login(user, password,provider);
				return user;
			} catch (LdapAuthException e) {
				logAuth.debug("login: error by user " + username + " - "+ e.getMessage()+" in provider: "+provider.getName());
				if ((actualProvider == numProviders) || user!=null)
					//lanzar si es el último o tenía credenciales incorrectas
					throw e; 
			}
		}
		// Reached only when no provider succeeded and nothing was rethrown, for example with an
		// empty provider list, so null is returned.
		return user;
	}
	/**
	 * Tries each active provider in list order: it finds the user by loginField, then binds with
	 * the password, and returns the first user that binds. A wrong password at a provider where
	 * the user exists ends the walk with that error instead of trying later providers.
	 */
	public IUser login(String username, String password,String loginField, boolean includeNestedGroups)
			throws LdapAuthException {
		if (password == null||password.equals("")){
			throw new LdapAuthException(UserRepositoryException.ERROR_EMPTY_PASSWORD,this.mLocale);
		}
		IUser user = null;
		LdapProviderGroup ldapProviderGroup=getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();
		int numProviders=ldapProviderGroup.getLastActivePosition();
		int actualProvider=0;
		for (LdapProvider provider:listProviders) {
			actualProvider++;
			if (!provider.isActive()){
				continue;
			}
			try {
				System.out.println("login: attempt by user " + username);
				logAuth.debug("login: attempt by user " + username);
				user = getLdapUser(username,loginField, provider, includeNestedGroups);
				login(user, password,provider);
				return user;
			} catch (LdapAuthException e) {
				System.out.println("login: error by user " + username + " - "+ e.getMessage()+" in provider: "+provider.getName());
				logAuth.debug("login: error by user " + username + " - "+ e.getMessage()+" in provider: "+provider.getName());
				if ((actualProvider == numProviders) || user!=null)
					//lanzar si es el último o tenía credenciales incorrectas
					throw e; 
			}
		}
		return user;
	}

	/**
	 * Opening a context with simple authentication as the user's DN and password is the credential
	 * check, and the context is closed at once because nothing else is read. Hashtable rejects
	 * null values, so the DN and the preferred language must be set. getLdapUser replaces a
	 * language the config rejects with the config default.
	 */
	private void login(IUser user, String password,LdapProvider provider)
			throws LdapAuthException {
		if (user == null)
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_USER,this.mLocale);
		// The cast requires getLdapUser to have produced a UserLdapImpl; any other IUser fails
		// with ClassCastException.
		String dn = ((UserLdapImpl) user).getDistinguishedName();
		String name =((UserLdapImpl) user).getName(); 
		Hashtable<String,String> env = new Hashtable<String, String>();
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put(Context.LANGUAGE,user.getPreferredLanguage());
		ILdapContextFacade ctx = getProviderGroup().getContext(env,provider);
		ctx.close();
		log.error("login: correct " + name);
		logAuth.debug("login: correct " + name);
	}
	/**
	 * Forwards a null login field, so each provider's default login field is used.
	 */
	public void changePassword(String username, String oldPassword,
			String newPassword) throws LdapAuthException {
		changePassword(username,oldPassword,newPassword,null);
	}
	/**
	 * Unlike login, errors are rethrown only at the last active position, so a wrong old password
	 * at one provider still lets later providers try. No empty-password check is made here.
	 */
	public void changePassword(String username, String oldPassword,
			String newPassword,String loginField) throws LdapAuthException {
		IUser user = null;
		LdapProviderGroup ldapProviderGroup=getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();
		int numProviders=ldapProviderGroup.getLastActivePosition();
		int actualProvider=0;
		for (LdapProvider provider:listProviders) {
			actualProvider++;
			if (!provider.isActive()){
				continue;
			}
			try{
				logAuth.debug("changepasswd: attempt by user "+username);
				user = getLdapUser(username,loginField,provider, false); 
				changePassword(user,oldPassword,newPassword,provider);				
				return;
			} catch (LdapAuthException e) {
				log.error(e.getMessage());
				logAuth.debug("changePassword: error by user " + username + " - "+ e.getMessage()+" in provider: "+provider.getName());
				if (actualProvider == numProviders)
					throw e;
			}
		}
	}

	/**
	 * Binds as the user with the old password, then changes unicodePwd in one modify of two items:
	 * removing the old value and adding the new one. That remove-then-add pair is the form a
	 * user's own password change takes for this attribute.
	 */
	private void changePassword(IUser user,String oldPassword,
			String newPassword,LdapProvider provider) throws LdapAuthException{
		if (user == null)
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_USER,this.mLocale);
			String dn = ((UserLdapImpl) user).getDistinguishedName();
			Hashtable<String,String> env = new Hashtable<String, String>();
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, oldPassword);
			env.put(Context.LANGUAGE,user.getPreferredLanguage());
			// The context is opened before the try, so the finally below closes it only after the
			// bind succeeded. A bind failure propagates with no context to close.
			ILdapContextFacade ctx = getProviderGroup().getContext(env,provider);
		// unicodePwd values are the password wrapped in double quotes and encoded as UTF-16LE. For
		// example, abc becomes five characters with the quotes, which is 10 bytes.
		String newQuotedPassword = "\"" + newPassword + "\"";
		String oldQuotedPassword = "\"" + oldPassword + "\"";
		try {
			byte[] newUnicodePassword = newQuotedPassword.getBytes("UTF-16LE");
			byte[] oldUnicodePassword = oldQuotedPassword.getBytes("UTF-16LE");
			ModificationItem[] mods = new ModificationItem[2];
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
					new BasicAttribute("unicodePwd", oldUnicodePassword));
			mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
					new BasicAttribute("unicodePwd", newUnicodePassword));
			ctx.modifyAttributes(dn, mods);
			logAuth.debug("changepasswd: correct change " + dn);
		} catch (UnsupportedEncodingException e) {
			throw new LdapAuthException(e,this.mLocale);
		} finally {
			ctx.close();
		}
	}

	/**
	 * Replaces preferredLanguage on the user's entry at the first active provider whose modify
	 * succeeds. No principal or credentials are put in env, so getContext decides the identity
	 * used for the write.
	 */
	public void changeLanguage(IUser user, String preferredLanguage) throws LdapAuthException{
		if (user == null)
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_USER,this.mLocale);
		String dn = ((UserLdapImpl) user).getDistinguishedName();
		Hashtable<String, String> env = new Hashtable<String, String>();
		if (mDefaultLanguage != null)
			env.put(Context.LANGUAGE, mDefaultLanguage);
		LdapProviderGroup ldapProviderGroup=getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();
		int numProviders=ldapProviderGroup.getLastActivePosition();
		int actualProvider=0;
		for (LdapProvider provider:listProviders) {
			actualProvider++;
			if (!provider.isActive()){
				continue;
			}
			try {
				// The inner finally closes the context even when the modify fails. Only an
				// LdapAuthException reaches the catch below; any other exception type leaves the
				// loop.
				ILdapContextFacade ctx = getProviderGroup().getContext(env,provider);
				ModificationItem[] mods = new ModificationItem[1];
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						new BasicAttribute("preferredLanguage",
								preferredLanguage));
				try {
					ctx.modifyAttributes(dn, mods);
				} finally {
					ctx.close();
				}
				log.debug("changelanguage: correct change " + dn);
				return;
			} catch (LdapAuthException e) {
				logAuth.debug("changeLanguage: error by user " + user.getNombre() + " - "+ e.getMessage()+" in provider: "+provider.getName());
				if (actualProvider == numProviders)
					throw e;
			}
		}
	}

	/**
	 * Finds one user at the given provider. A null searchField falls back to the provider's
	 * default login field; otherwise checkValidLoginField decides the attribute. Example: field
	 * uid with username j*doe gives (&(uid=j\2adoe)(objectclass=user)). Only the first match is
	 * kept, and a preferred language the config rejects is replaced by the config default.
	 */
	private IUser getLdapUser(String username,String searchField,LdapProvider provider, boolean includeNestedGroups) throws LdapAuthException{	
		IUser user = null;
		
		String searchFieldProvider=searchField;
		
		if (searchFieldProvider==null){
			searchFieldProvider = provider.getDefaultLoginField();
		}else{
			searchFieldProvider = provider.checkValidLoginField(searchFieldProvider);
		}
		String filter = "(&("+searchFieldProvider+"="+escapeFilterValue(username)+")"+
	     	    		SEARCH_FILTER_OBJECT_CLASS+
	     	    		")";
		        
		
		List<IUser> users = search(filter,provider, includeNestedGroups);
		if (users.size() > 0){
			user = users.get(0);
			if (!mFactoryConfig.isValidPreferredLanguage(user.getPreferredLanguage())){
				user.setPreferredLanguage(mFactoryConfig.getDefaultPreferredLanguage());
			}
		}
		if (user==null){
			log.debug("ldapUser: "+username+" identified by field: "+searchFieldProvider+" doesn't exist in provider: "+provider.getName());
		}
		return user;
	}

	// escapes the characters with special meaning in LDAP search filters (RFC 4515)
	private static String escapeFilterValue(String value){
		// Null passes through unchanged. Every character other than the five listed is copied as
		// is, so a(b) becomes a\28b\29.
		if (value==null)
			return value;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Matches the value against the anr attribute. Results are limited to user entries whose
	 * msExchHideFromAddressLists is FALSE or absent.
	 */
	public ISearchResult<IUser> searchByANR(String value) throws LdapAuthException{
		String filter = "(&(anr="+escapeFilterValue(value)+")"+
						SEARCH_FILTER_OBJECT_CLASS+
						SEARCH_FILTER_HIDE_FROM_ADDRESS+
				    	")";
		return searchByFilter(filter);
	}
	
	/**
	 * Only the value is escaped. fieldName goes into the filter as given, so callers must pass a
	 * plain attribute name.
	 */
	public ISearchResult<IUser> searchByField(String fieldName, String value) throws LdapAuthException{
		String filter = "(&("+fieldName+"="+escapeFilterValue(value)+")"+
			SEARCH_FILTER_OBJECT_CLASS+
			SEARCH_FILTER_HIDE_FROM_ADDRESS+
	    	")";
		return searchByFilter(filter);
	}
	/**
	 * Builds one AND filter from every property whose value is not empty. If none remain, it
	 * returns a result wrapping a null list without searching, which reports zero pages. A
	 * caller-supplied objectclass key, in any case, replaces the default objectclass clause.
	 * Example: {cn=Ana, mail=""} gives (&(cn=Ana)(objectclass=user) followed by the hide clause
	 * and the closing parenthesis.
	 */
	public ISearchResult<IUser> searchByFields(Properties properties) throws LdapAuthException{
		boolean bObjectClass=false;
		int iValidProperties=0;
		// Clause order follows the table's iteration order, not insertion order. The resulting
		// filter string is also part of the cache key in searchByFilter.
		Set keys = properties.keySet();
		String filter = "(&";
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			String txKey = (String) iterator.next();
			if (properties.get(txKey).equals(""))
				continue;
			iValidProperties++;
			if (txKey.toLowerCase().equals("objectclass"))
				bObjectClass=true;
			filter += "("+ txKey + "=" + escapeFilterValue((String) properties.get(txKey))+")";
		}
		if (iValidProperties==0) {
			return new LdapUserSearchResult(null);
		}
		if (!bObjectClass)
			filter +=SEARCH_FILTER_OBJECT_CLASS;
		filter +=SEARCH_FILTER_HIDE_FROM_ADDRESS+
				")";
		return searchByFilter(filter);
	}
	
	/**
	 * Runs a subtree search at one provider under the default language and wraps each hit while
	 * the context is still open, because getUser receives ctx. The finally closes the context
	 * whether the search succeeds or fails. A NamingException while iterating aborts the whole
	 * search rather than skipping that entry.
	 */
	private List<IUser> search(String filter,LdapProvider provider,boolean includeNestedGroups) throws LdapAuthException {
		List<IUser> lSearchResult = new ArrayList<IUser>();    
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		Hashtable<String, String> env = new Hashtable<String, String>();
		if (mDefaultLanguage != null)
			env.put(Context.LANGUAGE, mDefaultLanguage);
		ILdapContextFacade ctx = getProviderGroup().getContext(env,provider);
		try {
			NamingEnumeration<SearchResult> results = ctx.search(filter,constraints);							
			while (results.hasMoreElements()) {
				try {
					SearchResult sr = results.next();
					IUser ldapUser = LdapWrapperFactory.getUser(sr,ctx,includeNestedGroups,this.mLocale);
					lSearchResult.add(ldapUser);
				} catch (NamingException e) {
					log.error("error in iteration over search result", e);
					throw new LdapAuthException(e,this.mLocale);
				}
			}
		} finally {
			ctx.close();
		}
		return lSearchResult;
	}
	/**
	 * Same as the overload above with nested groups always off; searchByFilter uses this one.
	 */
	private List<IUser> search(String filter,LdapProvider provider) throws LdapAuthException {
		List<IUser> lSearchResult = new ArrayList<IUser>();    
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		Hashtable<String, String> env = new Hashtable<String, String>();
		if (mDefaultLanguage != null)
			env.put(Context.LANGUAGE, mDefaultLanguage);
		ILdapContextFacade ctx = getProviderGroup().getContext(env,provider);
		try {
			NamingEnumeration<SearchResult> results = ctx.search(filter,constraints);							
			while (results.hasMoreElements()) {
				try {
					SearchResult sr = results.next();
					IUser ldapUser = LdapWrapperFactory.getUser(sr,ctx,false,this.mLocale);
					lSearchResult.add(ldapUser);
				} catch (NamingException e) {
					log.error("error in iteration over search result", e);
					throw new LdapAuthException(e,this.mLocale);
				}
			}
		} finally {
			ctx.close();
		}
		return lSearchResult;
	}
	
	/**
	 * The cache key is the provider group plus the filter with the hide-from-address clause
	 * removed, so filters that differ only in that clause share one cache entry.
	 */
	public ISearchResult<IUser> searchByFilter(String filter) throws LdapAuthException{
		AuthCache cache = LdapAuthFactory.getSearchCache();
		AuthCache.CacheKey[] keyCache={cache.new CacheKey("providerGroup", mProviderGroup), cache.new CacheKey("filter", filter.replace(SEARCH_FILTER_HIDE_FROM_ADDRESS, ""))};
		LdapUserSearchResult sr=null;
		
		LdapProviderGroup ldapProviderGroup=getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();
		int numProviders=ldapProviderGroup.getLastActivePosition();
		int actualProvider=0;
		// The loop does not stop after a search. Each active provider first checks the cache and
		// skips itself if a result with at least one page is there; otherwise it searches and
		// overwrites the entry. Example with active providers A and B: A finds nothing and caches
		// an empty result, then B sees zero pages, finds 3 users and caches them, so B's result is
		// returned. If A had found 3, B would skip and A's cached result would be returned.
		for (LdapProvider provider:listProviders) {
			actualProvider++;
			if (!provider.isActive()){
				continue;
			}
			try{
				Serializable serializable = cache.getFromCache(keyCache);
				sr=(LdapUserSearchResult)serializable;
				if (serializable != null && sr.getNumTotalPages()!=0)
					continue;
				
				List<IUser> users = search(filter,provider);
					
			    logAuth.debug("Usuarios encontrados: "+users.size());
			    sr = new LdapUserSearchResult(users);
			    logAuth.debug("Mapeando resultados");
				// The page size is set before caching, so cached results page with the configured
				// size.
				sr.setPageSize(this.mFactoryConfig.getDefaultPageSize());
				cache.putInCache(keyCache, sr);
				logAuth.debug("Puesto en cache");
			} catch (LdapAuthException e) {
				logAuth.debug("searchByFilter: error by search by filter " + filter + " - "+ e.getMessage()+" in provider: "+provider.getName());
				if (actualProvider == numProviders)
					throw e;
			}
		}
		// Null when the list holds no active provider.
		return sr;
	}
	
	/**
	 * Resolved through the factory config on every call rather than stored.
	 */
	public LdapProviderGroup getProviderGroup() {
		return mFactoryConfig.getGroupConfig(mProviderGroup);
	}
}
