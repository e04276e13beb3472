package com.d2d.gamesa.auth.ldap;

/**
 * Base object for all the ldap entries represented by LdapEntry objects.
 * 
 *
 */
public interface ILdapEntry {

	/**
	 * Gets the entry name.
	 * 
	 * @return {@link String} with the ldap entry name.
	 */
	public  String getName();
	
	/**
	 * Gets the distiguished name of the entry.
	 * 
	 * @return {{@link String} with the ldap entry distiguished name.
	 */
	public  String getDistinguishedName();
	
	/**
	 * Sets the entry name.
	 * 
	 * @param name  {{@link String}.
	 */
	public  void setName(String name);
	
	/**
	 * Sets the distiguished name of the entry.
	 * 
	 * @param distiguishedName {@link String}.
	 */
	public  void setDistinguishedName(String distiguishedName);
	
	/**
	 * Sets the generated SID of the entry. 
	 * The SID will be generated depending on the domain and it's unique and permanent at the user level.
	 *
	 * @param sid {@link String} 
	 */
	public void setSid(String sid);

	/**
	 * Gets the entry sid.
	 * 
	 * @return {@link String} 
	 */
	public String getSid();
	
	
}
