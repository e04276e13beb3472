package com.d2d.gamesa.auth;

import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.util.Properties;

/**
 * All authentication operations must implement IUserRepository.
 * 
 *
 */
public interface IUserRepository {
	
	/**
	 * Method that performs authentication using user name and password.
	 * 
	 * @param alias {@link String}
	 * @param password {@link String}
	 * @return {@link IUser} if the authentication process was successful.
	 * @throws UserRepositoryException
	 */
	public IUser login(String alias, String password) throws UserRepositoryException;
	
	/**
	 * Method that performs authentication using user name and password, looking the user up by the login field given.
	 * 
	 * @param alias {@link String}
	 * @param password {@link String}
	 * @param loginField {@link String}
	 * @return {@link IUser} if the authentication process was successful.
	 * @throws UserRepositoryException
	 */
	public IUser login(String alias, String password, String loginField) throws UserRepositoryException;
	
	
	/**
	 * Method that performs changing old password for a new one using user name.
	 * 
	 * @param userName {@link String}
	 * @param oldPassword {@link String}
	 * @param newPassword {@link String}
	 * @throws UserRepositoryException
	 */
	public void changePassword(String userName, String oldPassword, String newPassword) throws UserRepositoryException;
	
	/**
	 * Method that performs changing old password for a new one using user name.
	 * 
	 * @param userName {@link String}
	 * @param oldPassword {@link String}
	 * @param newPassword {@link String}
	 * @param loginField {@link String}
	 * @throws UserRepositoryException
	 */
	public void changePassword(String userName, String oldPassword, String newPassword, String loginField) throws UserRepositoryException;
	
	/**
	 * Changes the message language for the current user.
	 * 
	 * @param usuario {@link IUser}
	 * @param language {@link String} cannot be null
	 * @throws UserRepositoryException
	 */
	
	public void changeLanguage(IUser usuario, String language) throws UserRepositoryException;
	

	
	/**
	 * Method for get iUser from directory service given user information.
	 * 
	 * @param anr {@link String} Find an account name matching the ANR (ambiguous name resolution) rules.
	 * @return iUser {@link IUser}
	 * @throws UserRepositoryException
	 */
	public ISearchResult<IUser> searchByANR(String anr) throws UserRepositoryException;
	
	/**
	 * Method for get iUser from directory service given user information.
	 * 
	 * @param field {@link String}
	 * @param searchentry {@link String}
	 * @return iUser {@link IUser}
	 * @throws UserRepositoryException
	 */
	public ISearchResult<IUser> searchByField(String field, String searchentry) throws UserRepositoryException;
	
	/**
	 * Method for get iUser from directory service given user information.
	 * 
	 * @param fields {@link Properties}
	 * @return iUser {@link IUser}
	 * @throws UserRepositoryException
	 */
	public ISearchResult<IUser> searchByFields(Properties fields) throws UserRepositoryException;
	
	/**
	 * Method for search for an account name matching the specified filter. An LDAP filter has a precise syntax and must be enclosed in parentheses, for example,
	 *  (&amp;(objectCategory=person)(objectClass=user)(department=engineering)).
	 * 
	 * @param filter {@link String}
	 * @return {@link ISearchResult} of iUser (objetos de tipo iUser)
	 * @throws LdapAuthException
	 */
	public ISearchResult<IUser> searchByFilter(String filter) throws LdapAuthException;
	
	

}
