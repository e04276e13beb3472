/*
 * Wraps a list of found groups and serves it in fixed-size pages, 20 by default until setPageSize
 * is called. Page numbers start at 0, and a null list gives zero pages and a null page.
 */
package com.d2d.gamesa.auth.ldap.group;

import com.d2d.gamesa.auth.IGroup;
import com.d2d.gamesa.auth.ISearchResult;
import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.exception.LdapAuthException;

import java.io.Serializable;
import java.util.List;

/**
 * This object encapsulate the results got from a ldap search
 */
public class LdapGroupSearchResult implements ISearchResult<IGroup>, Serializable {

	private static final long serialVersionUID = -6316514525336480281L;

	List<IGroup> mSearchResult;
	int iPageSize = 20;

	public LdapGroupSearchResult() {
	}

	public LdapGroupSearchResult(List<IGroup> sr) {
		mSearchResult = sr;
	}

	public List<IGroup> getPage(int index) throws LdapAuthException {
		if (mSearchResult == null)
			return mSearchResult;
		// With 45 groups and size 20 there are 3 pages; page 2 returns items 40 to 44 and page 3
		// throws, since 60 exceeds 45. With exactly 40 groups, page 2 passes this check and
		// returns an empty list.
		if (index * iPageSize > mSearchResult.size())
			throw new LdapAuthException(UserRepositoryException.ERROR_INVALID_SEARCH_PAGE);
		int endPage = ((index * iPageSize + iPageSize) >= mSearchResult.size() ? mSearchResult.size() : (index * iPageSize + iPageSize));
		return mSearchResult.subList(index * iPageSize, endPage);
	}

	public List<IGroup> getAllPages() {
		return mSearchResult;
	}

	public int getNumTotalPages() {
		if (mSearchResult == null)
			return 0;
		int iTotal = mSearchResult.size() / iPageSize;
		// Rounds up so a partial last page counts, for example 45 items give 2 full pages plus 1.
		iTotal = (mSearchResult.size() % iPageSize == 0 ? iTotal : iTotal + 1);
		return iTotal;
	}

	public void setPageSize(int iPageSize) {
		this.iPageSize = iPageSize;
	}
}
