/*
 * Answers group questions against an LDAP directory: whether a group exists, which groups hold a
 * user directly, which users belong to a group or its nested groups, and whether a user is in a
 * group at any depth. Public methods first resolve names to distinguished names, then build
 * escaped filters and send them through searchGroupByFilter or searchUserByFilter. These check a
 * shared search cache keyed by provider group and filter before querying every active provider.
 * The recursive methods collect results in instance fields, reset at their start, that the private
 * helpers append to.
 */
package com.d2d.gamesa.auth.ldap.group;

import com.d2d.gamesa.auth.IGroup;
import com.d2d.gamesa.auth.IGroupRepository;
import com.d2d.gamesa.auth.ISearchResult;
import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.cache.AuthCache;
import com.d2d.gamesa.auth.ldap.LdapAuthFactory;
import com.d2d.gamesa.auth.ldap.LdapWrapperFactory;
import com.d2d.gamesa.auth.ldap.config.LdapFactoryConfig;
import com.d2d.gamesa.auth.ldap.config.LdapProvider;
import com.d2d.gamesa.auth.ldap.config.LdapProviderGroup;
import com.d2d.gamesa.auth.ldap.context.ILdapContextFacade;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;
import com.d2d.gamesa.auth.ldap.user.LdapUserSearchResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapGroupRepositoryImpl implements IGroupRepository, Serializable {
	private static Logger log = Logger.getLogger(LdapGroupRepositoryImpl.class);
	private static final String SEARCH_FILTER_OBJECT_CATEGORY_USER = "(objectCategory=user)";
	private static final String SEARCH_FILTER_OBJECT_CATEGORY_GROUP = "(objectCategory=group)";
	private static final String SEARCH_FILTER_HIDE_FROM_ADDRESS = "(|(msExchHideFromAddressLists=FALSE)(!(msExchHideFromAddressLists=*)))";
	/**
	 * Static but assigned in each constructor, so the most recent construction sets the logger
	 * used by every instance.
	 */
	private static Logger logAuth;
	private LdapFactoryConfig mFactoryConfig;
	private String mProviderGroup;
	private String mDefaultLanguage;
	private Locale mLocale;
	/**
	 * Shared accumulator filled by searchNestedGroups; cleared by the recursive public methods
	 * before each use.
	 */
	private List<IGroup> listaGruposAnidados = new ArrayList<IGroup>();
	private List<IUser> listaUsuarios = new ArrayList<IUser>();
	/**
	 * Set by the membership helpers and read as the result of checkGroupContainsUserRecursive.
	 */
	private boolean encontrado = false;

	public LdapGroupRepositoryImpl(LdapFactoryConfig factoryConfig) {
		this(factoryConfig, null);
	}

	public LdapGroupRepositoryImpl(LdapFactoryConfig factoryConfig, String providerGroup) {
		mFactoryConfig = factoryConfig;
		mProviderGroup = providerGroup;
		if (mFactoryConfig.getLdapAuthLogger() != null) {
			logAuth = Logger.getLogger(mFactoryConfig.getLdapAuthLogger());
		} else {
			logAuth = log;
		}
	}

	/**
	 * Stores the language (e.g. "es-ES" becomes "es_ES") and derives the locale used for messages.
	 * */
	public void setDefaultLanguage(String defaultLanguage) {
		// A null language leaves any earlier language and locale in place.
		if (defaultLanguage == null) {
			return;
		}
		if (defaultLanguage.contains("-")) {
			defaultLanguage = defaultLanguage.replace("-", "_");
		}
		mDefaultLanguage = defaultLanguage;
		mLocale = LdapAuthFactory.getLocaleFromLanguage(mDefaultLanguage);
	}

	@Override
	public boolean checkGroupExistance(String groupName) throws LdapAuthException {
		ISearchResult<IGroup> srGrupo = getLdapGroupByName(groupName);
		// A search that matched nothing has zero pages, so zero pages means the group is absent.
		if (srGrupo == null || (srGrupo != null && srGrupo.getNumTotalPages() == 0)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean checkGroupContainsUserRecursive(String groupName, String userField) throws LdapAuthException {
		// Reset the flag and nested-group list so a previous call's result or groups do not carry
		// over.
		encontrado = false;
		listaGruposAnidados = new ArrayList<IGroup>();

		//Buscando el grupo para obtener el DN necesario en la búsqueda
		String groupDN = "";
		ISearchResult<IGroup> srGrupo = getLdapGroupByName(groupName);
		if (srGrupo == null || (srGrupo != null && srGrupo.getNumTotalPages() == 0)) {
			throw new LdapAuthException(UserRepositoryException.ERROR_GROUP_NOT_FOUND, mLocale);
		} else {
			// When several entries match the name, for example the same group returned by two
			// providers, the last one's DN is kept.
			for (int i = 0; i < srGrupo.getNumTotalPages(); i++) {
				List<IGroup> groups = srGrupo.getPage(i);
				for (IGroup g : groups) {
					groupDN = g.getNombreDistinguido();
				}
			}
		}
		//Buscando el usuario para obtener el DN necesario en la búsqueda
		ISearchResult<IUser> srUsuario = getLdapUserByField(userField);
		String userCN = "";
		if (srUsuario == null || (srUsuario != null && srUsuario.getNumTotalPages() == 0)) {
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_USER, mLocale);
		} else {
			for (int i = 0; i < srUsuario.getNumTotalPages(); i++) {
				List<IUser> users = srUsuario.getPage(i);
				for (IUser u : users) {
					// Holds a full attribute assertion rather than a bare DN, so it can be wrapped
					// in parentheses inside the filter below.
					userCN = "distinguishedName=" + escapeFilterValue(u.getNombreDistinguido());
				}
			}
		}

		// Direct membership check: the user's DN together with memberOf on the group DN matches
		// only if the user is an immediate member.
		String filter = "(&" + SEARCH_FILTER_OBJECT_CATEGORY_USER + "(" + userCN + ")" + "(memberOf=" + escapeFilterValue(groupDN) + "))";
		ISearchResult<IUser> srUsers = searchUserByFilter(filter);
		if (srUsers == null || (srUsers != null && srUsers.getNumTotalPages() == 0)) {
			// No direct match: collect every group nested under this one and test each; any hit
			// sets encontrado, and the loop still runs over the remaining groups.
			List<IGroup> groups = searchNestedGroups(groupDN, new ArrayList<String>());
			for (IGroup g : groups) {
				checkGroupContainsUser(g.getNombreDistinguido(), userCN);
			}
		} else {
			encontrado = true;
		}
		return encontrado;
	}

	private boolean checkGroupContainsUser(String groupDN, String userCN) throws LdapAuthException {
		String filter = "(&" + SEARCH_FILTER_OBJECT_CATEGORY_USER + "(" + userCN + ")" + "(memberOf=" + escapeFilterValue(groupDN) + "))";
		ISearchResult<IUser> srUsers = searchUserByFilter(filter);
		if (srUsers != null && srUsers.getNumTotalPages() > 0) {
			encontrado = true;
		}
		return encontrado;
	}

	@Override
	public ISearchResult<IGroup> searchUserGroups(String userField) throws LdapAuthException {
		//Buscando el usuario para obtener el DN necesario en la búsqueda
		ISearchResult<IUser> srUsuario = getLdapUserByField(userField);
		String userDN = "";
		if (srUsuario == null || (srUsuario != null && srUsuario.getNumTotalPages() == 0)) {
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_USER, mLocale);
		} else {
			for (int i = 0; i < srUsuario.getNumTotalPages(); i++) {
				List<IUser> users = srUsuario.getPage(i);
				for (IUser u : users) {
					userDN = u.getNombreDistinguido();
				}
			}
		}

		//Buscamos sus grupos directos
		String filterGroupsDirectos = "(&" + LdapGroupRepositoryImpl.SEARCH_FILTER_OBJECT_CATEGORY_GROUP + "(member=" + escapeFilterValue(userDN) + "))";
		return searchGroupByFilter(filterGroupsDirectos);
	}

	@Override
	public ISearchResult<IUser> searchGroupUsersRecursive(String groupName) throws LdapAuthException {
		//Buscando el grupo para obtener el DN necesario en la búsqueda
		ISearchResult<IGroup> srGrupo = getLdapGroupByName(groupName);
		String groupDN = "";
		if (srGrupo == null || (srGrupo != null && srGrupo.getNumTotalPages() == 0)) {
			throw new LdapAuthException(UserRepositoryException.ERROR_GROUP_NOT_FOUND, mLocale);
		} else {
			for (int i = 0; i < srGrupo.getNumTotalPages(); i++) {
				List<IGroup> groups = srGrupo.getPage(i);
				for (IGroup g : groups) {
					groupDN = g.getNombreDistinguido();
				}
			}
		}
		// Reset the shared lists here, after the group lookup, because searchNestedGroups and
		// searchGroupUsers append to them.
		listaGruposAnidados = new ArrayList<IGroup>();
		listaUsuarios = new ArrayList<IUser>();
		//Buscamos sus usuarios directos
		String filterUsersDirectos = "(&" + LdapGroupRepositoryImpl.SEARCH_FILTER_OBJECT_CATEGORY_USER + "(memberOf=" + escapeFilterValue(groupDN) + "))";
		ISearchResult<IUser> sr = searchUserByFilter(filterUsersDirectos);
		for (int i = 0; i < sr.getNumTotalPages(); i++) {
			List<IUser> users = sr.getPage(i);
			for (IUser u : users) {
				listaUsuarios.add(u);
			}
		}

		// Each nested group's direct users are then appended to listaUsuarios, so a user in both
		// the top group and a nested group is added once for each.
		List<IGroup> gruposAnidados = searchNestedGroups(groupDN, new ArrayList<String>());

		for (IGroup g : gruposAnidados) {
			searchGroupUsers(g.getNombreDistinguido());
		}
		LdapUserSearchResult usr = new LdapUserSearchResult(listaUsuarios);
		usr.setPageSize(mFactoryConfig.getDefaultPageSize());

		return usr;
	}

	private List<IUser> searchGroupUsers(String groupDN) throws LdapAuthException {
		String filterUsersDirectos = "(&" + LdapGroupRepositoryImpl.SEARCH_FILTER_OBJECT_CATEGORY_USER + "(memberOf=" + escapeFilterValue(groupDN) + "))";
		ISearchResult<IUser> srUsuario = searchUserByFilter(filterUsersDirectos);
		if (srUsuario == null || (srUsuario != null && srUsuario.getNumTotalPages() == 0)) {
			// Returns the shared list itself, with this group's users appended when there are any.
			return listaUsuarios;
		} else {
			for (int i = 0; i < srUsuario.getNumTotalPages(); i++) {
				List<IUser> users = srUsuario.getPage(i);
				for (IUser u : users) {
					listaUsuarios.add(u);
				}
			}
		}
		return listaUsuarios;
	}

	private ISearchResult<IGroup> getLdapGroupByName(String groupName) throws LdapAuthException {
		String filter = "(&" + SEARCH_FILTER_OBJECT_CATEGORY_GROUP + "(cn=" + escapeFilterValue(groupName) + "))";
		return searchGroupByFilter(filter);
	}

	private ISearchResult<IUser> getLdapUserByField(String userField) throws LdapAuthException {
		String escapedField = escapeFilterValue(userField);
		// A user matches when the value equals any one of account name, cn, mail or employee id;
		// entries hidden from address lists are excluded, while entries without that attribute are
		// kept.
		String filter = "(&" + SEARCH_FILTER_OBJECT_CATEGORY_USER + SEARCH_FILTER_HIDE_FROM_ADDRESS + "(|" + "(sAMAccountName=" + escapedField + ")" + "(cn=" + escapedField + ")" + "(mail=" + escapedField + ")" + "(employeeId=" + escapedField + ")" + "))";
		return searchUserByFilter(filter);
	}

	// Escapes a value for use inside an LDAP search filter (RFC 4515)
	private static String escapeFilterValue(String value) {
		// A null input gives null, which string concatenation then writes into a filter as the
		// text null.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Example: a group named R&D (HQ) becomes R&D \28HQ\29, so the parentheses cannot open or
		// close filter clauses.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private List<IGroup> searchNestedGroups(String groupDN, List<String> parentDNs) throws LdapAuthException {
		// the groups of the chain that leads here, so that groups nested in each other end
		parentDNs = new ArrayList<String>(parentDNs);
		parentDNs.add(groupDN);
		//buscamos todos los grupos relacionados 
		String filter = "(&" + SEARCH_FILTER_OBJECT_CATEGORY_GROUP + "(memberOf=" + escapeFilterValue(groupDN) + "))";
		ISearchResult<IGroup> sr = searchGroupByFilter(filter);
		for (int i = 0; i < sr.getNumTotalPages(); i++) {
			List<IGroup> groups = sr.getPage(i);
			for (IGroup g : groups) {
				if (parentDNs.contains(g.getNombreDistinguido())) {
					continue;
				}
				listaGruposAnidados.add(g);
				// The recursive result is ignored because it is the same shared list this call
				// already appends to.
				searchNestedGroups(g.getNombreDistinguido(), parentDNs);
			}
		}
		return listaGruposAnidados;
	}

	private List<IGroup> searchGroup(String filter) throws LdapAuthException {
		List<IGroup> lSearchResult = new ArrayList<IGroup>();
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Hashtable<String, String> env = new Hashtable<String, String>();
		if (mDefaultLanguage != null) {
			env.put(Context.LANGUAGE, mDefaultLanguage);
		}
		LdapProviderGroup ldapProviderGroup = getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();

		// Results from all active providers are merged into one list; inactive providers are
		// skipped.
		for (LdapProvider provider : listProviders) {
			if (provider.isActive()) {
				try {
					ILdapContextFacade ctx = getProviderGroup().getContext(env, provider);
					try {
						NamingEnumeration<SearchResult> results = ctx.search(filter, constraints);
						int cont = 0;
						while (results.hasMoreElements()) {
							try {
								SearchResult sr = results.next();
								lSearchResult.add(LdapWrapperFactory.getGroup(sr));
								cont++;
							} catch (NamingException e) {
								log.error("error in iteration over search result", e);
								// Thrown inside the provider block: the finally closes the context
								// and the outer catch logs it, so groups already read from that
								// provider stay in the list and the next provider is still
								// searched.
								throw new LdapAuthException(e, mLocale);
							}
						}
						log.debug("Encontrados " + cont + " grupos con filtro: " + filter + " en provider: " + provider.getName());
					} finally {
						ctx.close();
					}
				} catch (LdapAuthException e) {
					// A failure in one provider is only logged at debug level, so the search
					// returns whatever the other providers gave, possibly an empty list.
					logAuth.debug("searchGroup: filter " + filter + " - " + e.getMessage() + " in provider: " + provider.getName());
				}
			}
		}
		return lSearchResult;
	}

	@Override
	public ISearchResult<IGroup> searchGroupByFilter(String filter) throws LdapAuthException {
		AuthCache cache = LdapAuthFactory.getSearchCache();
		// Same filter text under the same provider group hits the same entry, so a repeated lookup
		// is answered from the cache without contacting any provider.
		AuthCache.CacheKey[] keyCache = {cache.new CacheKey("providerGroup", mProviderGroup), cache.new CacheKey("filter", filter)};
		Serializable serializable = cache.getFromCache(keyCache);
		LdapGroupSearchResult sr;
		if (serializable == null) {
			List<IGroup> groups = searchGroup(filter);
			sr = new LdapGroupSearchResult(groups);
			sr.setPageSize(mFactoryConfig.getDefaultPageSize());
			cache.putInCache(keyCache, sr);
		} else {
			// Cache entries for groups and users share the same key shape, so the cast relies on
			// the filter text alone separating them; group filters here all carry
			// objectCategory=group.
			sr = (LdapGroupSearchResult) serializable;
		}
		return sr;
	}

	private List<IUser> searchUser(String filter) throws LdapAuthException {
		List<IUser> lSearchResult = new ArrayList<IUser>();
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Hashtable<String, String> env = new Hashtable<String, String>();
		if (mDefaultLanguage != null) {
			env.put(Context.LANGUAGE, mDefaultLanguage);
		}
		LdapProviderGroup ldapProviderGroup = getProviderGroup();
		List<LdapProvider> listProviders = ldapProviderGroup.getProviders();

		for (LdapProvider provider : listProviders) {
			if (provider.isActive()) {
				try {
					ILdapContextFacade ctx = getProviderGroup().getContext(env, provider);
					try {
						NamingEnumeration<SearchResult> results = ctx.search(filter, constraints);
						while (results.hasMoreElements()) {
							try {
								SearchResult sr = results.next();
								// Unlike groups, user wrapping is passed the open context and
								// locale, so it runs before the finally closes ctx.
								lSearchResult.add(LdapWrapperFactory.getUser(sr, ctx, false, mLocale));
							} catch (NamingException e) {
								log.error("error in iteration over search result", e);
								throw new LdapAuthException(e, mLocale);
							}
						}
					} finally {
						ctx.close();
					}
				} catch (LdapAuthException e) {
					logAuth.debug("searchUser: filter " + filter + " - " + e.getMessage() + " in provider: " + provider.getName());
				}
			}
		}
		return lSearchResult;
	}

	private ISearchResult<IUser> searchUserByFilter(String filter) throws LdapAuthException {
		AuthCache cache = LdapAuthFactory.getSearchCache();
		AuthCache.CacheKey[] keyCache = {cache.new CacheKey("providerGroup", mProviderGroup), cache.new CacheKey("filter", filter)};
		Serializable serializable = cache.getFromCache(keyCache);
		LdapUserSearchResult sr;
		if (serializable == null) {
			List<IUser> users = searchUser(filter);
			sr = new LdapUserSearchResult(users);
			sr.setPageSize(mFactoryConfig.getDefaultPageSize());
			cache.putInCache(keyCache, sr);
		} else {
			sr = (LdapUserSearchResult) serializable;
		}
		return sr;
	}

	public LdapProviderGroup getProviderGroup() {
		// Resolved on every call; a null mProviderGroup is passed through as the key for the
		// configuration lookup.
		return mFactoryConfig.getGroupConfig(mProviderGroup);
	}
}
