/*
 * Holds the name, distinguished name and SID of a directory entry, filled from a JNDI SearchResult
 * or through setters, and keeps that result so single attributes can be read later.
 */
package com.d2d.gamesa.auth.ldap;

import java.io.Serializable;

import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

/**
 * Class that represent an ldap entry. From this class all the classes that represent an entry or branch should inherit. 
 * 
 *
 */
public class LdapEntryImpl implements ILdapEntry,Serializable {

	String name = null;
	String distinguishedName = null;
	String sid = null;
	SearchResult sr = null;
	
	public LdapEntryImpl(){
		
	}
	
	/**
	 * name is the name relative to the search base and distinguishedName the full name in the
	 * namespace; sr must not be null.
	 */
	public LdapEntryImpl(SearchResult sr){
		this.sr = sr;
		this.name = sr.getName();
		this.distinguishedName = sr.getNameInNamespace();
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getDistinguishedName(){
		return this.distinguishedName;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	public void setDistinguishedName(String distiguishedName){
		this.distinguishedName = distiguishedName;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public String getSid() {
		return sid;
	}
	
	/**
	 * Returns the first value of the attribute as a String, or null when the attribute is missing,
	 * is not a String, or the entry was built without a SearchResult.
	 */
	public String get(String fieldname){
		try {
			Attribute att = sr.getAttributes().get(fieldname);
			return (att!=null ? (String)att.get() : null);
		} catch (Exception e) {
			return null;
		}
	}
}
