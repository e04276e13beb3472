package com.d2d.gamesa.auth;

import java.util.List;

/**
 * Corporate user object. Only for read purposes, not intended for write on database. 
 * 
 */
public interface IUser {
	
	/**
	 * Gets employee ID
	 * 
	 * @return {@link String} with the employee ID.
	 */
	public String getiDEmpleado();

	/**
	 * Sets employee ID
	 * 
	 * @param iDEmpleado {@link String}
	 */
	public void setiDEmpleado(String iDEmpleado);

	/**
	 * Gets employee name.
	 * 
	 * @return {@link String} with employee name.
	 */
	public String getNombre();

	/**
	 * Sets employee name.
	 * 
	 * @param nombre {@link String}
	 */
	public void setNombre(String nombre);

	/**
	 * Gets employee surname.
	 * 
	 * @return {@link String} with the employee surname.
	 */
	public String getApellidos();

	/**
	 * Sets employee surname.
	 * 
	 * @param apellidos {@link String}
	 */
	public void setApellidos(String apellidos);

	/**
	 * Gets employee street.
	 * 
	 * @return {@link String} with the employee street.
	 */
	public String getCalle();

	/**
	 * Sets employee street.
	 * 
	 * @param calle {@link String}
	 */
	public void setCalle(String calle);

	/**
	 * Gets employee town.
	 * 
	 * @return {@link String} with the employee town.
	 */
	public String getPoblacion();

	/**
	 * Sets employee town.
	 * 
	 * @param poblacion {@link String}
	 */
	public void setPoblacion(String poblacion);

	/**
	 * Gets employee region.
	 * 
	 * @return {@link String} with the employee region.
	 */
	public String getRegion();

	/**
	 * Sets employee region.
	 * 
	 * @param region {@link String}
	 */
	public void setRegion(String region);

	/**
	 * Gets employee postal code.
	 * 
	 * @return {@link String} with the employee postal code.
	 */
	public String getCodigoPostal();

	/**
	 * Sets employee postal code.
	 * 
	 * @param codigoPostal {@link String}
	 */
	public void setCodigoPostal(String codigoPostal);

	/**
	 * Gets employee country.
	 * 
	 * @return {@link String} with the employee country.
	 */
	public String getPais();

	/**
	 * Sets employee country.
	 * 
	 * @param pais {@link String}
	 */
	public void setPais(String pais);

	/**
	 * Gets employee department.
	 * 
	 * @return {@link String} with the employee department.
	 */
	public String getAbreviaturaDepartamento();

	/**
	 * Sets employee department.
	 * 
	 * @param abreviaturaDepartamento {@link String}
	 */
	public void setAbreviaturaDepartamento(String abreviaturaDepartamento);

	/**
	 * Gets employee box number.
	 * 
	 * @return {@link String} with the employee box number.
	 */
	public String getIdentificadorEdificio();

	/**
	 * Sets employee box number.
	 * 
	 * @param identificadorEdificio {@link String}
	 */
	public void setIdentificadorEdificio(String identificadorEdificio);

	/**
	 * Gets employee office name.
	 * 
	 * @return {@link String} with the employee office name.
	 */
	public String getPoblacionEdificio();

	/**
	 * Sets employee office name.
	 * 
	 * @param poblacionEdificio {@link String}
	 */
	public void setPoblacionEdificio(String poblacionEdificio);

	/**
	 * Gets employee company.
	 * 
	 * @return {@link String} with the employee company.
	 */
	public String getNombreEmpresa();

	/**
	 * Sets employee company.
	 * 
	 * @param nombreEmpresa {@link String}
	 */
	public void setNombreEmpresa(String nombreEmpresa);

	/**
	 * Gets employee job occupation.
	 * 
	 * @return {@link String} with the employee job occupation.
	 */
	public String getPosicion();

	/**
	 * Sets employee job occupation.
	 * 
	 * @param posicion {@link String}
	 */
	public void setPosicion(String posicion);

	/**
	 * Gets employee email address.
	 * 
	 * @return {@link String} with the employee email address.
	 */
	public String getDireccionCorreo();

	/**
	 * Sets employee email address.
	 * 
	 * @param direccionCorreo {@link String}
	 */
	public void setDireccionCorreo(String direccionCorreo);

	/**
	 * Gets employee phone number.
	 * 
	 * @return {@link String} with the employee phone number.
	 */
	public String getTelefono();

	/**
	 * Sets employee phone number.
	 * 
	 * @param telefono {@link String}
	 */
	public void setTelefono(String telefono);

	/**
	 * Gets employee mobile number.
	 * 
	 * @return {@link String} with the employee mobile number.
	 */
	public String getMovil();

	/**
	 * Sets employee mobile number.
	 * 
	 * @param movil {@link String}
	 */
	public void setMovil(String movil);

	/**
	 * Gets the displaying name of the employee.
	 * 
	 * @return {@link String} with the displaying name of the employee.
	 */
	public String getNombreMostrar();

	/**
	 * Sets the displaying name of the employee.
	 * 
	 * @param nombreMostrar {@link String}
	 */
	public void setNombreMostrar(String nombreMostrar);

	/**
	 * Gets the expire date of the employee's user.
	 * 
	 * @return {@link String} with the expire date of the employee's user.
	 */
	public String getCaducidad();

	/**
	 * Sets the expire date of the employee's user.
	 * 
	 * @param caducidad {@link String}
	 */
	public void setCaducidad(String caducidad);

	/**
	 * Gets the employee preferred language for messages.
	 * 
	 * @return {@link String} with the employee preferred language.
	 */
	public String getPreferredLanguage();

	/**
	 * Sets the employee preferred language for messages.
	 * 
	 * @param preferredLanguage {@link String}
	 */
	public void setPreferredLanguage(String preferredLanguage);

	/**
	 * Gets distiguished name of the employee.
	 * 
	 * @return {@link String} with the distiguished name of the employee.
	 */
	public String getNombreDistinguido();

	/**
	 * Sets distiguished name of the employee.
	 * 
	 * @param nombreDistinguido {@link String}
	 */
	public void setNombreDistinguido(String nombreDistinguido);

	/**
	 * Gets the employee name.
	 * 
	 * @return {@link String} with employee name.
	 */
	public String getNombreCN();

	/**
	 * Sets the employee name.
	 * 
	 * @param nombreCN {@link String}
	 */
	public void setNombreCN(String nombreCN);
	
	/**
	 * Returns if is a external user
	 * 
	 * @return {@link Boolean} True if is a external user, false otherwise.
	 */
	public boolean getExternal();

	/**
	 * Sets if is a external user.
	 * 
	 * @param external {@link Boolean}
	 */
	public void setExternal(boolean external);

	/**
	 * Gets the groups that the employee is a member.
	 * 
	 * @return {@link List} of {@link String} with the groups that the employee is a member.
	 */
	public List<String> getGrupos();

	/**
	 * Sets the groups that the employee is a member.
	 * 
	 * @param grupos {@link List} of {@link String}
	 */

	public void setGrupos(List<String> grupos);

	/**
	 * Gets the employee alias name.
	 * 
	 * @return {@link String} with the employee alias name.
	 */
	public String getAlias();

	/**
	 * Sets the employee alias name.
	 * 
	 * @param alias {@link String}
	 */

	public void setAlias(String alias);
	
	/**
	 * Gets the employee legacy number.
	 * 
	 * @return {@link String} with the employee legacy number.
	 */

	public String getLegacyId();
	
	/**
	 * Sets the employee legacy number.
	 * 
	 * @param legacyId {@link String}
	 */

	public void setLegacyId(String legacyId);
	
	/**
	 * Gets the employee sgre id.
	 * 
	 * @return {@link String} with the employee sgre id.
	 */

	public String getSgreId();
	
	/**
	 * Sets the employee sgre id.
	 * 
	 * @param sgreId {@link String}
	 */

	public void setSgreId(String sgreId);
}
