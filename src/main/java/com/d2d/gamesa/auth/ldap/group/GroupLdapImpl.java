/*
 * Holds a directory group built from a search result, plus its common name and distinguished name;
 * this constructor only passes the result on and sets neither field itself.
 */
package com.d2d.gamesa.auth.ldap.group;

import com.d2d.gamesa.auth.IGroup;
import com.d2d.gamesa.auth.ldap.LdapEntryImpl;

import java.io.Serializable;

import javax.naming.directory.SearchResult;

public class GroupLdapImpl extends LdapEntryImpl implements IGroup, Serializable {

	String nombreCN;
	String nombreDistinguido;

	public GroupLdapImpl(SearchResult sr) {
		super(sr);
	}

	public String getNombreCN() {
		return nombreCN;
	}

	public void setNombreCN(String nombreCN) {
		this.nombreCN = nombreCN;
	}

	public String getNombreDistinguido() {
		return nombreDistinguido;
	}

	public void setNombreDistinguido(String nombreDistinguido) {
		this.nombreDistinguido = nombreDistinguido;
	}
}
