/*
 * Plain user record: each field is read and written through a matching getter and setter, with no
 * checks or conversion. The class can also be built from a directory SearchResult, which is handed
 * to LdapEntryImpl.
 */
package com.d2d.gamesa.auth.ldap.user;

import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.ldap.LdapEntryImpl;

import java.io.Serializable;
import java.util.List;

import javax.naming.directory.SearchResult;

/**
 * Fields are package-private, so code in this package can set them without the setters. All start
 * null except external, which starts false.
 */
public class UserLdapImpl extends LdapEntryImpl implements IUser,Serializable{
	String iDEmpleado; 
	String nombre;    
    String apellidos;
	String calle;     
	String poblacion;  
	String region;     
	String codigoPostal;
	String pais;
	String abreviaturaDepartamento; 
	String identificadorEdificio;//numero edificio 
	String poblacionEdificio;       
	String nombreEmpresa;     
	String posicion;  
	String direccionCorreo;
	
	String telefono; 
	String movil;    
	
	String nombreMostrar;
	String caducidad;
	String preferredLanguage;

	/**
	 * Kept apart from the distinguished name the repository reads through getDistinguishedName,
	 * which this class does not declare.
	 */
	String nombreDistinguido;
	String nombreCN;    
	
	boolean external; 
	List<String> grupos;
	
	String alias;
	String pwdLastSet;
	
	String legacyId;
	String sgreId;	
	
	/**
	 * Leaves every field at its default and calls the superclass's no-argument constructor.
	 */
	public UserLdapImpl() {
	}
	
	/**
	 * Hands the search result to the superclass; none of this class's own fields are filled here.
	 */
	public UserLdapImpl(SearchResult sr) {
		super(sr);
		
	}
	
	public String getiDEmpleado() {
		return iDEmpleado;
	}
	public void setiDEmpleado(String iDEmpleado) {
		this.iDEmpleado = iDEmpleado;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getApellidos() {
		return apellidos;
	}
	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}
	public String getCalle() {
		return calle;
	}
	public void setCalle(String calle) {
		this.calle = calle;
	}
	public String getPoblacion() {
		return poblacion;
	}
	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getCodigoPostal() {
		return codigoPostal;
	}
	public void setCodigoPostal(String codigoPostal) {
		this.codigoPostal = codigoPostal;
	}
	public String getPais() {
		return pais;
	}
	public void setPais(String pais) {
		this.pais = pais;
	}
	public String getAbreviaturaDepartamento() {
		return abreviaturaDepartamento;
	}
	public void setAbreviaturaDepartamento(String abreviaturaDepartamento) {
		this.abreviaturaDepartamento = abreviaturaDepartamento;
	}
	public String getIdentificadorEdificio() {
		return identificadorEdificio;
	}
	public void setIdentificadorEdificio(String identificadorEdificio) {
		this.identificadorEdificio = identificadorEdificio;
	}
	public String getPoblacionEdificio() {
		return poblacionEdificio;
	}
	public void setPoblacionEdificio(String poblacionEdificio) {
		this.poblacionEdificio = poblacionEdificio;
	}
	public String getNombreEmpresa() {
		return nombreEmpresa;
	}
	public void setNombreEmpresa(String nombreEmpresa) {
		this.nombreEmpresa = nombreEmpresa;
	}
	public String getPosicion() {
		return posicion;
	}
	public void setPosicion(String posicion) {
		this.posicion = posicion;
	}
	public String getDireccionCorreo() {
		return direccionCorreo;
	}
	public void setDireccionCorreo(String direccionCorreo) {
		this.direccionCorreo = direccionCorreo;
	}
	public String getTelefono() {
		return telefono;
	}
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}
	public String getMovil() {
		return movil;
	}
	public void setMovil(String movil) {
		this.movil = movil;
	}
	public String getNombreMostrar() {
		return nombreMostrar;
	}
	public void setNombreMostrar(String nombreMostrar) {
		this.nombreMostrar = nombreMostrar;
	}
	public String getCaducidad() {
		return caducidad;
	}
	public void setCaducidad(String caducidad) {
		this.caducidad = caducidad;
	}
	/**
	 * The repository overwrites this with the config default when the config rejects the stored
	 * value. It also puts this value into a Hashtable as Context.LANGUAGE when binding, and
	 * Hashtable rejects null values.
	 */
	public String getPreferredLanguage() {
		return preferredLanguage;
	}
	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}
	public String getNombreDistinguido() {
		return nombreDistinguido;
	}
	public void setNombreDistinguido(String nombreDistinguido) {
		this.nombreDistinguido = nombreDistinguido;
	}
	public String getNombreCN() {
		return nombreCN;
	}
	public void setNombreCN(String nombreCN) {
		this.nombreCN = nombreCN;
	}

	/**
	 * Named with get rather than is; returns false unless setExternal(true) was called.
	 */
	public boolean getExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	/**
	 * Returns the raw List type although the setter takes List<String>. It hands back the stored
	 * list itself, so changes made through it affect this user.
	 */
	@SuppressWarnings("unchecked")
	public List getGrupos() {
		return grupos;
	}

	public void setGrupos(List<String> grupos) {
		this.grupos = grupos;
	}

	public String getAlias(){
		return this.alias;
	}
	


	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the cambioPasword
	 */
	public String getCambioPasword() {
		// Backed by pwdLastSet; no field carries the accessor's name, so search for pwdLastSet
		// when tracing this value.
		return pwdLastSet;
	}

	/**
	 * @param pwdLastSet the cambioPasword to set
	 */
	public void setCambioPasword(String pwdLastSet) {
		// Writes the same pwdLastSet field that getCambioPasword reads.
		this.pwdLastSet = pwdLastSet;
	}

	/**
	 * The override marks this as declared by IUser or the superclass; like the other accessors, it
	 * only stores and returns the value.
	 */
	@Override
	public String getLegacyId() {
		return this.legacyId;
	}
	@Override
	public void setLegacyId(String legacyId){
		this.legacyId=legacyId;
	}

	@Override
	public String getSgreId() {
		return this.sgreId;
	}

	@Override
	public void setSgreId(String sgreId) {
		this.sgreId=sgreId;
		
	}
	
	
}
