package com.d2d.gamesa.auth;

import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

/**
 * All group search operations must implement IGroupRepository.
 * 
 *
 */
public interface IGroupRepository {
	
	/**
	 * Method for check if a group exists. The group name must have the distinguished name format. 
	 * 
	 * @param groupName {@link String} Group distinguished name.
	 * @return	{@link Boolean} True if the group exist, false otherwise.
	 * @throws LdapAuthException
	 */
	public boolean checkGroupExistance(String groupName) throws LdapAuthException;
	
	/**
	 * Method that returns if the user exists in the group given. The search is recursive so includes nested groups as user containers.
	 * 
	 * @param groupName {@link String} Group distinguished name.
	 * @param userName {@link String} User distinguished name.
	 * @return {@link Boolean} True if the user is inside the group given, false otherwise.
	 * @throws LdapAuthException
	 */
	public boolean checkGroupContainsUserRecursive(String groupName, String userName) throws LdapAuthException;
	
	/**
	 * Method that obtain all the members of a group. The search is recursive so includes nested groups as user containers. 
	 * 
	 * @param groupName {@link String} Group distinguished name.
	 * @return {@link ISearchResult} of {@link IUser} members of the group.
	 * @throws LdapAuthException
	 */
	public ISearchResult<IUser> searchGroupUsersRecursive(String groupName) throws LdapAuthException;
	
	/**
	 * Method that returns the groups of the given user. 
	 * 
	 * @param userName {@link String} User distinguished name.
	 * @return {@link ISearchResult} of {@link IGroup} where the user is a member.
	 * @throws LdapAuthException
	 */
	public ISearchResult<IGroup> searchUserGroups(String userName) throws LdapAuthException;
	
	/**
	 * Method that searches the groups matching the specified ldap filter.
	 * 
	 * @param filter {@link String} ldap search filter, e.g. (&amp;(objectCategory=group)(cn=Sales)).
	 * @return {@link ISearchResult} of {@link IGroup} found.
	 * @throws LdapAuthException
	 */
	public ISearchResult<IGroup> searchGroupByFilter(String filter) throws LdapAuthException;

}
