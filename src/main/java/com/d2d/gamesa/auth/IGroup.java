package com.d2d.gamesa.auth;

/**
 * An user group, identified by its name and its distinguished name.
 * 
 *
 */
public interface IGroup {
	
	/**
	 * Gets the value of group name.
	 * 
	 * @return {@link String} with group name.
	 */
	public String getNombreCN();

	/**
	 * Sets the value of group name.
	 * 
	 * @param nombreCN {@link String}
	 */
	public void setNombreCN(String nombreCN);

	/**
	 * Gets the distinguished name of the group.
	 * 
	 * @return {@link String} with group distinguished name.
	 */
	public String getNombreDistinguido();

	/**
	 * Sets the distinguished name of the group.
	 * 
	 * @param nombreDistinguido {@link String}
	 */
	public void setNombreDistinguido(String nombreDistinguido);
}
