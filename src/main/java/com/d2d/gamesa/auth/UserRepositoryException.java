package com.d2d.gamesa.auth;

/**
 * This class represents the authentication exceptions, it has a code that shows the type of the error.
 * 
 *
 */
@SuppressWarnings("serial")
public class UserRepositoryException extends Exception {
	
	/**
	 * static Code for the configuration mustn't be loaded error.
	 */
	public static final int ERROR_CONFIGURATION_NOT_LOADED = 0;
	/**
	 * static Code for the incorrect config data error.
	 */
	public static final int ERROR_CONFIGURATION_INCORRECT = 1;
	/**
	 * static Code for the user is invalid error.
	 */
	public static final int ERROR_INVALID_USER = 2;
	/**
	 * static Code for the wrong password error.
	 */
	public static final int ERROR_WRONG_PASSWORD = 3;
	/**
	 * static Code for the password needs update error.
	 */
	public static final int ERROR_MUSTCHANGE_PASSWORD = 4;
	/**
	 * static Code for the expired password error.
	 */
	public static final int ERROR_EXPIRED_PASSWORD = 5;
	/**
	 * static Code for the disabled account error.
	 */
	public static final int ERROR_ACCOUNT_DISABLED = 6;
	/**
	 * static Code for the locked account error.
	 */
	public static final int ERROR_ACCOUNT_LOCKED = 7;
	/**
	 * static Code for the incorrect field error.
	 */
	public static final int ERROR_INCORRECT_LOGIN_FIELD = 8;
	/**
	 * static Code for the can't reach the host error.
	 */
	public static final int ERROR_NO_ROUTE_TO_HOST = 9;
	/**
	 * static Code for the generic error.
	 */
	public static final int ERROR_GENERIC = 10;
	/**
	 * static Code for the no ssl certificate error.
	 */
	public static final int ERROR_NO_SSL_CERTIFICATE = 11;
	/**
	 * static Code for the authentication not supported error.
	 */
	public static final int ERROR_AUTHENTICATION_NOT_SUPPORTED = 12;
	/**
	 * static Code for the operation is not supported error.
	 */
	public static final int ERROR_OPERATION_NOT_SUPPORTED = 13;
	/**
	 * static Code for the user not found error.
	 */
	public static final int ERROR_USER_NOT_FOUND = 14;
	/**
	 * static Code for the no providers are available error.
	 */
	public static final int ERROR_NO_PROVIDERS_AVAILABLE = 15;
	/**
	 * static Code for the incorrect page number error.
	 */
	public static final int ERROR_INVALID_SEARCH_PAGE = 16;
	
	/**
	 * static Code for the group not found error.
	 */
	public static final int ERROR_GROUP_NOT_FOUND = 17;
	/**
	 * static Code for empty password.
	 */
	public static final int ERROR_EMPTY_PASSWORD = 18;

	/**
	 * Protected so subclasses can store a code. Neither constructor here assigns it, so it stays
	 * 0, the value of ERROR_CONFIGURATION_NOT_LOADED, unless a subclass sets it.
	 */
	protected int mExceptionCode;
	
	/**
	 * Leaves the message, the cause and the code unset.
	 */
	public UserRepositoryException(){
		
	}
	
	/**
	 * 	Constructor for the object that can handles the different errors that can be encountered in the authentication.
	 */
	
	public UserRepositoryException(Throwable cause){
		// Keeps the cause for the stack trace, but the code still keeps its default.
		super(cause);
	}
	
	/**
	 * Method to get the error's code.
	 * @return the code.
	 */
	
	public int getCode() {
		// Returns whatever a subclass stored, or 0 when nothing was assigned.
		return this.mExceptionCode;
	}
		
}
