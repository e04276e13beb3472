package activedirectory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Active Directory, for the tests and the example: the UnboundID in-memory directory server
 * loaded with directory.ldif, on loopback, with the few Active Directory behaviours the library uses.
 * Schema checking is off, so Active Directory's attributes can be held; users bind with their userPassword;
 * the unicodePwd password change and (anr=value) filters are turned into their plain LDAP equivalents;
 * an LDAPS listener serves a self-signed certificate, written out as a truststore for ldap.caCertsFile.
 *
 * Settings (system properties): standin.port (10389), standin.ldapsPort (10636),
 * standin.caCertsFile (target/standin-cacerts.jks), standin.maxConnections (0, no limit: connections
 * past it are closed at once).
 */
public class ActiveDirectoryStandIn extends InMemoryOperationInterceptor {

	public static final String BASE_DN = "DC=example,DC=com";
	private static final String PIN = "changeit";
	private static final String[] ANR_ATTRIBUTES = {"givenName", "sn", "cn", "displayName", "sAMAccountName", "mail"};

	private InMemoryDirectoryServer mServer;

	/**
	 * @param port ldap port, 0 for a free one.
	 * @param ldapsPort ldaps port, 0 for a free one.
	 * @param caCertsFile file where the truststore with the server certificate is written.
	 */
	public ActiveDirectoryStandIn(int port, int ldapsPort, String caCertsFile) throws Exception {
		File keyStore = File.createTempFile("standin-keystore", ".jks");
		keyStore.delete();
		keyStore.deleteOnExit();
		ResultCode generated = ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", keyStore.getPath(),
				"--keystore-password", PIN, "--keystore-type", "JKS", "--alias", "server-cert", "--subject-dn", "CN=localhost",
				"--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1");
		if (generated != ResultCode.SUCCESS) {
			throw new IllegalStateException("unable to generate the server certificate: " + generated);
		}
		SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(keyStore, PIN.toCharArray(), "JKS", null), null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(this);
		config.setMaxConnections(Integer.getInteger("standin.maxConnections", 0));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, port, null),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, ldapsPort, serverSSL.createSSLServerSocketFactory(), null));
		mServer = new InMemoryDirectoryServer(config);
		mServer.importFromLDIF(true, new LDIFReader(ActiveDirectoryStandIn.class.getResourceAsStream("directory.ldif")));
		writeCACerts(keyStore, caCertsFile);
	}

	public void start() throws Exception {
		mServer.startListening();
	}

	public void shutDown() {
		mServer.shutDown(true);
	}

	public int getPort(String listener) {
		return mServer.getListenPort(listener);
	}

	// the server certificate alone, in a truststore that the library loads without password
	private static void writeCACerts(File keyStore, String caCertsFile) throws Exception {
		KeyStore serverKeys = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStore);
		serverKeys.load(in, PIN.toCharArray());
		in.close();
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("standin", serverKeys.getCertificate("server-cert"));
		File file = new File(caCertsFile);
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		trustStore.store(out, PIN.toCharArray());
		out.close();
	}

	@Override
	public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
		SearchRequest search = request.getRequest().duplicate();
		search.setFilter(resolveANR(search.getFilter()));
		request.setRequest(search);
	}

	// (anr=value) as Active Directory resolves it: a prefix match on the naming attributes
	private static Filter resolveANR(Filter filter) {
		switch (filter.getFilterType()) {
		case Filter.FILTER_TYPE_AND:
		case Filter.FILTER_TYPE_OR:
			Filter[] components = filter.getComponents();
			for (int i = 0; i < components.length; i++) {
				components[i] = resolveANR(components[i]);
			}
			return (filter.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(components) : Filter.createORFilter(components));
		case Filter.FILTER_TYPE_NOT:
			return Filter.createNOTFilter(resolveANR(filter.getNOTComponent()));
		case Filter.FILTER_TYPE_EQUALITY:
			// Active Directory also splits a value with a space into first and last names and
			// searches more attributes. This stub only prefix-matches these six.
			if (filter.getAttributeName().equalsIgnoreCase("anr")) {
				Filter[] prefixes = new Filter[ANR_ATTRIBUTES.length];
				for (int i = 0; i < prefixes.length; i++) {
					prefixes[i] = Filter.createSubstringFilter(ANR_ATTRIBUTES[i], filter.getAssertionValue(), null, null);
				}
				return Filter.createORFilter(prefixes);
			}
		}
		return filter;
	}

	// Active Directory's password change removes unicodePwd with the old password and adds it with the new one,
	// each a quoted UTF-16LE string: here the same change of userPassword, refused when the old one is not the user's
	@Override
	public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
		ModifyRequest modify = request.getRequest().duplicate();
		List<Modification> mods = new ArrayList<Modification>();
		for (Modification mod : modify.getModifications()) {
			// Active Directory accepts a unicodePwd change only over an encrypted connection. This
			// stub also takes it over plain ldap.
			if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
				String quoted = new String(mod.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
				mod = new Modification(mod.getModificationType(), "userPassword", quoted.substring(1, quoted.length() - 1));
			}
			mods.add(mod);
		}
		modify.setModifications(mods);
		request.setRequest(modify);
	}

	public static void main(String[] args) throws Exception {
		ActiveDirectoryStandIn standIn = new ActiveDirectoryStandIn(Integer.getInteger("standin.port", 10389),
				Integer.getInteger("standin.ldapsPort", 10636), System.getProperty("standin.caCertsFile", "target/standin-cacerts.jks"));
		standIn.start();
		System.out.println("Active Directory stand-in on ldap://localhost:" + standIn.getPort("ldap") + " and ldaps://localhost:" + standIn.getPort("ldaps")
				+ ", base " + BASE_DN);
	}
}
