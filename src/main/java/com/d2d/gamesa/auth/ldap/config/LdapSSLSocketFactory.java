/*
 * Builds the TLS sockets of ldaps connections so that the server certificate is checked only
 * against the key store file named by LdapAuthFactory.getCACertsFilePath(). JNDI is given this
 * class name and calls the static getDefault(), which creates a new instance, so the file is read
 * again for each factory JNDI asks for. The constructor loads the file, builds an SSLContext whose
 * trust managers come from that store alone, and every socket method then hands its work to the
 * context's factory unchanged.
 */
package com.d2d.gamesa.auth.ldap.config;

import com.d2d.gamesa.auth.ldap.LdapAuthFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factory of the ldaps providers, that trusts the certificates in the configured CA certs file.
 * JNDI creates it through its static getDefault().
 * 
 *
 */
public class LdapSSLSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory mFactory;

	/**
	 * JNDI calls this static method by reflection instead of the constructor, so a change to the
	 * file reaches the connections opened after it.
	 */
	public static SocketFactory getDefault() {
		return new LdapSSLSocketFactory();
	}

	public LdapSSLSocketFactory() {
		String caCertsFile = LdapAuthFactory.getCACertsFilePath();
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(caCertsFile);
			try {
				// A null password loads the certificates without checking the store's integrity; a
				// file that is not of the default key store type fails here.
				trustStore.load(in, null);
			} finally {
				in.close();
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is sent, and a null SecureRandom lets
			// the context use its default source.
			context.init(null, trustManagerFactory.getTrustManagers(), null);
			mFactory = context.getSocketFactory();
		} catch (IOException | GeneralSecurityException e) {
			// Turned into an unchecked exception, since getDefault() declares none and JNDI can
			// only report it as a failed connection.
			throw new IllegalStateException("unable to load CA certs file: " + caCertsFile, e);
		}
	}

	/**
	 * Each override from here on passes its call to the factory built in the constructor.
	 */
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException {
		return mFactory.createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mFactory.createSocket(socket, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return mFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return mFactory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mFactory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return mFactory.createSocket(address, port, localAddress, localPort);
	}
}
