/*
 * Holds a list of users and serves it in fixed-size, zero-based pages, 20 per page unless set
 * otherwise.
 */
package com.d2d.gamesa.auth.ldap.user;

import com.d2d.gamesa.auth.ISearchResult;
import com.d2d.gamesa.auth.IUser;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.Serializable;
import java.util.List;

public class LdapUserSearchResult implements ISearchResult<IUser>,Serializable{
	private static final long serialVersionUID = -6316514525336480281L;
	List<IUser> mSearchResult;
	int iPageSize=20;
	public LdapUserSearchResult(){
	}
	public LdapUserSearchResult(List<IUser> sr){
		mSearchResult=sr;
	}

	/**
	 * A null list yields null. With 45 users, index 2 gives subList(40, 45) and index 3 throws,
	 * since 60 > 45; with exactly 40 users, index 2 returns an empty list.
	 */
	public List<IUser> getPage(int index) throws LdapAuthException { 
		if (mSearchResult==null)
			return mSearchResult;
		if (index*iPageSize>mSearchResult.size())
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_SEARCH_PAGE);
		int endPage=(index*iPageSize+iPageSize)>=mSearchResult.size()?mSearchResult.size():index*iPageSize+iPageSize;

		return mSearchResult.subList(index*iPageSize, endPage);
	}
	public List<IUser> getAllPages(){
		return mSearchResult;
	}
	
	/**
	 * Rounds up: 45 users at 20 per page give 2 full pages plus 1 for the remainder, so 3.
	 */
	public int getNumTotalPages(){
		if (mSearchResult==null)
			return 0;
		int iTotal=mSearchResult.size()/iPageSize;
		iTotal=(mSearchResult.size()%iPageSize)==0?iTotal:iTotal+1;
		return iTotal;
	}
	public void setPageSize(int iPageSize){
		this.iPageSize=iPageSize;
	}
}
