/*
 * Builds a TLS socket factory whose trust store holds only the certificates found in the given key
 * stores, and forwards all its socket and cipher-suite methods to the factory that this TLS
 * context yields. The constructor does all the work; afterwards the instance holds nothing but
 * that delegate.
 */
package edu.melvatix.cs.aqualab.Cattle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory that trusts the certificates held in the given key stores (self-signed
 * ones included) and nothing else.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {
	
	private final SSLSocketFactory factory;
	
	public SelfSignedSSLSocketFactory(ArrayList<KeyStore> keyStores) throws KeyManagementException, NoSuchAlgorithmException {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream initializes an empty key store, which must happen before
			// entries can be added.
			trusted.load(null, null);
			int n = 0;
			for (KeyStore ks : keyStores) {
				for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
					Certificate cert = ks.getCertificate(aliases.nextElement());
					// Aliases that name no certificate, where getCertificate returns null, are
					// skipped.
					if (cert != null) {
						// Entries are renamed cert0, cert1 and so on, so the same alias in two
						// stores cannot overwrite an entry; two stores with one certificate each
						// give cert0 and cert1.
						trusted.setCertificateEntry("cert" + (n++), cert);
					}
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; a null random source
			// selects the default one.
			context.init(null, tmf.getTrustManagers(), null);
			factory = context.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// The two exceptions the constructor declares pass through unchanged.
			throw e;
		} catch (GeneralSecurityException | IOException e) {
			// Other failures, such as a KeyStoreException from aliases() or an IOException from
			// load, are wrapped so that the constructor throws only its declared exceptions.
			throw new KeyManagementException(e);
		}
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}
	
	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}
}
