/*
 * Checks how LdapAuthException maps a JNDI NamingException to a UserRepositoryException code, and
 * which language its message is in. Active Directory bind errors are told apart by the data value
 * inside the message. Other failures are told apart by the exception type, or by the root cause.
 */
package com.d2d.gamesa.auth.ldap.exception;

import static org.junit.Assert.assertEquals;

import com.d2d.gamesa.auth.UserRepositoryException;
import com.d2d.gamesa.auth.ldap.LdapAuthFactory;

import java.util.Locale;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LdapAuthExceptionTest {

	/**
	 * Runs once before the tests; the factory comes from a missing file, so only its defaults
	 * apply.
	 */
	@BeforeClass
	public static void createFactory() {
		LdapAuthFactory.getFactory("/missing.properties");
	}

	private static int code(Exception cause) {
		// The second argument is null, so the code is expected to come from the cause alone.
		return new LdapAuthException(cause, null).getCode();
	}

	@Test
	public void codeOfTheDirectoryError() {
		// A bind error in Active Directory's format; %s takes the data value, and each value below
		// maps to its own code, such as "52e" to a wrong password.
		String bind = "[LDAP: error code 49 - 80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data %s, v3839]";
		assertEquals(UserRepositoryException.ERROR_WRONG_PASSWORD, code(new AuthenticationException(String.format(bind, "52e"))));
		assertEquals(UserRepositoryException.ERROR_USER_NOT_FOUND, code(new AuthenticationException(String.format(bind, "525"))));
		assertEquals(UserRepositoryException.ERROR_EXPIRED_PASSWORD, code(new AuthenticationException(String.format(bind, "532"))));
		assertEquals(UserRepositoryException.ERROR_ACCOUNT_DISABLED, code(new AuthenticationException(String.format(bind, "533"))));
		assertEquals(UserRepositoryException.ERROR_MUSTCHANGE_PASSWORD, code(new AuthenticationException(String.format(bind, "773"))));
		assertEquals(UserRepositoryException.ERROR_ACCOUNT_LOCKED, code(new AuthenticationException(String.format(bind, "775"))));
		assertEquals(UserRepositoryException.ERROR_AUTHENTICATION_NOT_SUPPORTED, code(new AuthenticationNotSupportedException()));
		assertEquals(UserRepositoryException.ERROR_NO_ROUTE_TO_HOST, code(new ServiceUnavailableException()));
		// A communication failure whose root cause is an SSL handshake failure maps to the
		// missing-certificate code, not to a generic one.
		CommunicationException handshake = new CommunicationException("localhost:636");
		handshake.setRootCause(new SSLHandshakeException("PKIX path building failed"));
		assertEquals(UserRepositoryException.ERROR_NO_SSL_CERTIFICATE, code(handshake));
		assertEquals(UserRepositoryException.ERROR_OPERATION_NOT_SUPPORTED, code(new OperationNotSupportedException()));
		// A NamingException that matches none of the cases above falls back to the generic code.
		assertEquals(UserRepositoryException.ERROR_GENERIC, code(new NamingException()));
	}

	@Test
	public void messageInTheLanguageAsked() {
		Locale.setDefault(new Locale("es", "ES"));
		// The Spanish default locale set just above is not used here, so a constructor without a
		// locale gives English.
		assertEquals("Wrong password", new LdapAuthException(UserRepositoryException.ERROR_WRONG_PASSWORD).getMessage());
		// French has no text of its own, so the English message comes back.
		assertEquals("Wrong password", new LdapAuthException(UserRepositoryException.ERROR_WRONG_PASSWORD, Locale.FRENCH).getMessage());
		assertEquals("Contraseña incorrecta", new LdapAuthException(UserRepositoryException.ERROR_WRONG_PASSWORD, new Locale("es", "ES")).getMessage());
		// A language-only locale "es" also finds the Spanish text, here read straight through
		// LdapAuthFactory.getMessage.
		assertEquals("No se ha encontrado el grupo", LdapAuthFactory.getMessage("error.17", new Locale("es")));
	}
}
