package com.d2d.gamesa.auth;

import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.util.List;

/**
 * Interface to encapsulate paging functionality.
 * 
 * @param <T>
 */
public interface ISearchResult<T> {
	
	/**
	 * A method that returns all the pages from the search.
	 * 
	 * @return {@link List} of the objects given in the search.
	 */		
	public List<T> getAllPages();
	
	/**
	 * A method that returns the given page from the search.
	 * 
	 * @param pageNum  Page number that you want to get, starting count with 0.
	 * @return {@link List} of the objects given in the page.
	 * @throws LdapAuthException 
	 */	
	public List<T> getPage(int pageNum) throws LdapAuthException;
	
	/**
	 * Sets the page size to be returned in the search.
	 * 
	 * @param size	Page size.
	 */	
	public void setPageSize(int size);
	
	/**
	 * @return {@link Integer} with the number of pages generated in the search.
	 */
	public int getNumTotalPages();
}
