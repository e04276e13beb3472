package com.d2d.gamesa.auth.ldap.exception;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.LdapAuthFactory;

import java.util.Locale;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Authentication exception of the ldap implementation. Its message is the text of its code in its locale.
 * 
 *
 */
@SuppressWarnings("serial")
public class LdapAuthException extends UserRepositoryException {

	private Locale mLocale;

	public LdapAuthException(int code) {
		this(code, null);
	}

	public LdapAuthException(int code, Locale locale) {
		this.mExceptionCode = code;
		this.mLocale = locale;
	}

	/**
	 * Constructor that takes the code from the cause given.
	 * 
	 * @param cause {@link Exception} thrown by the directory service.
	 * @param locale {@link Locale} of the message, the default language when null.
	 */
	public LdapAuthException(Exception cause, Locale locale) {
		super(cause);
		this.mExceptionCode = getCode(cause);
		this.mLocale = locale;
	}

	@Override
	public String getMessage() {
		return LdapAuthFactory.getMessage("error." + mExceptionCode, mLocale);
	}

	// Active Directory tells why a bind failed with a sub-code in the message, e.g. "data 775"
	private static int getCode(Exception cause) {
		if (cause instanceof AuthenticationNotSupportedException) {
			return ERROR_AUTHENTICATION_NOT_SUPPORTED;
		}
		if (cause instanceof AuthenticationException) {
			String message = String.valueOf(cause.getMessage());
			if (message.contains("data 525")) {
				return ERROR_USER_NOT_FOUND;
			} else if (message.contains("data 532")) {
				return ERROR_EXPIRED_PASSWORD;
			} else if (message.contains("data 533")) {
				return ERROR_ACCOUNT_DISABLED;
			} else if (message.contains("data 773")) {
				return ERROR_MUSTCHANGE_PASSWORD;
			} else if (message.contains("data 775")) {
				return ERROR_ACCOUNT_LOCKED;
			}
			return ERROR_WRONG_PASSWORD;
		}
		if (cause instanceof CommunicationException || cause instanceof ServiceUnavailableException) {
			for (Throwable t = cause; t != null; t = t.getCause()) {
				if (t instanceof SSLHandshakeException) {
					return ERROR_NO_SSL_CERTIFICATE;
				}
			}
			return ERROR_NO_ROUTE_TO_HOST;
		}
		if (cause instanceof OperationNotSupportedException) {
			return ERROR_OPERATION_NOT_SUPPORTED;
		}
		return ERROR_GENERIC;
	}
}
