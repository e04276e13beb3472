/*
 * Turns JNDI search results into the library's user and group objects by copying named directory
 * attributes into their setters. For users it also converts the binary objectSid into text and
 * collects the memberOf group names. It can optionally add every ancestor group, found by repeated
 * searches through the given context. All methods are static and keep no state, so the only shared
 * resource is the context passed in.
 */
package com.d2d.gamesa.auth.ldap;

import com.d2d.gamesa.auth.ldap.context.ILdapContextFacade;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;
import com.d2d.gamesa.auth.ldap.group.GroupLdapImpl;
import com.d2d.gamesa.auth.ldap.user.UserLdapImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapWrapperFactory implements Serializable {
	
	/**
	 * Attributes that are absent or not text come back null from getValue, so any setter may
	 * receive null. The group list may hold the same DN more than once when two direct groups
	 * share an ancestor.
	 */
	public static UserLdapImpl getUser(SearchResult sr, ILdapContextFacade ctx, boolean includeNestedGroups, Locale locale) throws LdapAuthException {
		
		UserLdapImpl user = new UserLdapImpl(sr);
		List<String> grupos = new ArrayList<String> ();
		
		user.setSid(getSID(sr));
		user.setAbreviaturaDepartamento(getValue(sr,"department"));
		user.setApellidos(getValue(sr,"sn"));
		user.setCaducidad(getValue(sr,"AccountExpirationDate"));
		user.setCalle(getValue(sr,"street"));
		user.setCodigoPostal(getValue(sr,"postalCode"));
		user.setDireccionCorreo(getValue(sr,"mail"));
		user.setiDEmpleado(getValue(sr,"employeeID"));
		user.setIdentificadorEdificio(getValue(sr,"postOfficeBox"));
		user.setMovil(getValue(sr,"mobile"));
		user.setNombre(getValue(sr,"givenName"));
		user.setNombreEmpresa(getValue(sr,"company"));
		user.setNombreMostrar(getValue(sr,"cn"));
		user.setPais(getValue(sr,"c"));
		user.setPoblacion(getValue(sr,"l"));
		user.setPoblacionEdificio(getValue(sr,"physicalDeliveryOfficeName"));
		user.setPosicion(getValue(sr,"title"));
		user.setRegion(getValue(sr,"st"));
		user.setTelefono(getValue(sr,"telephoneNumber"));
		user.setNombreDistinguido(getValue(sr,"distinguishedName"));
		user.setNombreCN(getValue(sr,"name"));
		user.setAlias(getValue(sr,"sAMAccountName"));
		user.setCambioPasword(getValue(sr,"pwdLastSet"));
		user.setLegacyId(getValue(sr,"legacyID"));
		user.setSgreId(getValue(sr,"legacyID"));
		
		// LanguageCode-Country/RegionCode
		String preferredLanguage = getValue(sr,"preferredLanguage");
		// Turns a code such as "es-ES" into "es_ES" so getLocaleFromLanguage can split it on
		// underscores.
		if(preferredLanguage != null && preferredLanguage.contains("-")){
			preferredLanguage = preferredLanguage.replace("-", "_");
		}
		user.setPreferredLanguage(preferredLanguage);
		Attributes attrs = sr.getAttributes(); // Coger todos los atributos
		// When the user has no memberOf attribute, setGrupos is not called at all.
		if(attrs.get("memberOf") != null) {
			// add all the groups
			try {
				for(int i=0; i<attrs.get("memberOf").size(); i++) {
					String group =  (String)attrs.get("memberOf").get(i);
					grupos.add(group);
					// Each direct group is followed in the list by its ancestors, searched with a
					// fresh empty chain for each direct group.
					if (includeNestedGroups) {
						//search recursive group parents
						List<String> padres = searchParents(group, ctx, locale, new ArrayList<String>());
						for (String padre: padres) {
							grupos.add(padre);
						}
					}
				}
				user.setGrupos(grupos);
			} catch (NullPointerException e) {
				throw new LdapAuthException(e, locale);
			} catch (NamingException ne){
				throw new LdapAuthException(ne, locale);
			}
		}
		return user;
	}
	
	public static GroupLdapImpl getGroup(SearchResult sr) {

		GroupLdapImpl group = new GroupLdapImpl(sr);
		
		group.setNombreDistinguido(getValue(sr,"distinguishedName"));
		group.setNombreCN(getValue(sr,"name"));
		
		return group;
	}
	
	
	/**
	 * Reads only the first value and casts it to String; a missing attribute, a binary value or
	 * any other failure yields null.
	 */
	public static String getValue(SearchResult sr, String fieldname) {
		try {
			Attribute att = sr.getAttributes().get(fieldname);
			return (att!=null ? (String)att.get() : null);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The objectSid value must be a byte array; on a NamingException the trace is printed and null
	 * is returned.
	 */
	public static String getSID(SearchResult sr) {
		
		Attribute att = sr.getAttributes().get("objectSid");
		
		if (att!=null)
		{
			try {
				return getSIDasString((byte[]) att.get());
			} catch (NamingException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Builds the text as S, then the value of byte 0, then the authority from bytes 2 to 7, then
	 * one field per sub-authority. Byte 1 gives the number of sub-authorities, and each one is the
	 * four bytes at 8+4i read from last to first and parsed as hex. So a count of 2 uses bytes 11
	 * down to 8, then 15 down to 12.
	 */
	public static String getSIDasString(byte[] sid){
		String rid ="";
		String strSID = "S";
		int version = sid[0];
		strSID = strSID + "-" + Integer.toString(version);
		for(int i=2; i<=7;i++)
		{
			rid = rid + byte2hex(sid[i]);
		}
		long authority = Long.parseLong(rid);
		strSID=strSID + "-" + Long.toString(authority);
		int count = (sid[1] & 0xFF);
		for(int i = 0;i < count;i++)
		{
			rid = "";
			for(int j = 11;j > 7;j--)
			{
				int indice = j + i*4;
				if(indice <= sid.length-1) // Salvaguarda para String array de tamaño menor a sid.length
					rid = rid + byte2hex(sid[indice]);
			}
			strSID = strSID + "-" +
			Long.parseLong(rid, 16);
		}
		return strSID;
	}
	
	/**
	 * Masks to 0..255 so negative bytes print as two hex digits, and pads single digits: (byte)-1
	 * gives "ff" and 5 gives "05".
	 */
	public static String byte2hex(byte b){
		String ret = Integer.toHexString(b & 0xFF);
		if(ret.length() <2)
			ret = "0" + ret;
		return ret;
	}
	
	/** Metodo apoyo */
	private static void log(SearchResult sr) {
		
		NamingEnumeration<String> ids = sr.getAttributes().getIDs();
		while (ids.hasMoreElements()) {
			String id = ids.nextElement();
			Attribute att = sr.getAttributes().get(id);
			if (att == null) continue;
			try {
				System.out.println(id + " : " + att.get());
			} catch (NamingException e) {
			}
		}
		
	}
	
	/**
	 * Finds the groups whose member attribute holds the given DN, which are its direct parents,
	 * and recurses upward depth first. Each parent is returned followed by its own ancestors. With
	 * A nested in B and B nested in A, a search from A finds B, skips A one level up because it is
	 * in the chain, and returns only B.
	 */
	private static List<String> searchParents (String group, ILdapContextFacade ctx, Locale locale, List<String> children) throws LdapAuthException {
		
		List<String> salida = new ArrayList<String>();
		// the groups of the chain that leads here, so that groups nested in each other end
		children = new ArrayList<String>(children);
		children.add(group);
		try {
			SearchControls searchCtls = new SearchControls();
	
	         // Specify the attributes to return
			String returnedAtts[]={"cn","member", "distinguishedName"};
			searchCtls.setReturningAttributes(returnedAtts);
	         
	        // Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    
			// The DN is escaped first, so a DN such as cn=R (x) goes into the filter as cn=R
			// \28x\29 and the filter stays well formed.
			String searchFilter = "(&(objectclass=group)(member=" + escapeFilterValue(group) + "))";
		    
			NamingEnumeration<SearchResult> answer = ctx.search(searchFilter, searchCtls);
			while (answer.hasMoreElements()) {
				SearchResult sr = answer.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					try {
						String groupDN = LdapWrapperFactory.getValue(sr, "distinguishedName");
						if (children.contains(groupDN))
							continue;
						// The recursive call runs before groupDN is added, so if it throws
						// LdapAuthException that group and its ancestors are left out while the
						// loop goes on.
						List<String> padres = searchParents(groupDN, ctx, locale, children);
						salida.add(groupDN);
						salida.addAll(padres);
					} catch (NullPointerException e) {
						throw new LdapAuthException(e, locale);
					} catch (LdapAuthException e1) {
						
					}
				}
			}
		} catch (NamingException e) {
			// A search failure is printed, and whatever was collected so far is returned.
			e.printStackTrace();
		}
		return salida;
	}
	
	// Escapes the characters with a special meaning inside an LDAP search filter value
	private static String escapeFilterValue(String value) {
		if (value == null) return null;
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
	
}
