package edu.melvatix.dasu.security;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that every entry of a jar is signed, unaltered, by a certificate of the key store or
 * one issued by it. A jar that fails makes verify throw.
 */
public class JarVerifier {

	/**
	 * Only X.509 certificates from the key store are used. With none, the jar is rejected before
	 * it is opened.
	 */
	public static void verify(String jarPath, KeyStore trusted) throws Exception {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		Enumeration<String> aliases = trusted.aliases();
		while (aliases.hasMoreElements()) {
			Certificate c = trusted.getCertificate(aliases.nextElement());
			if (c instanceof X509Certificate)
				certs.add((X509Certificate) c);
		}
		if (certs.isEmpty())
			throw new SecurityException("No trusted certificate to verify " + jarPath);

		// The second argument turns on signature checking while entries are read.
		JarFile jf = new JarFile(jarPath, true);
		try {
			byte[] buf = new byte[8192];
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				// reading an entry in full checks its digest, and throws when it was altered
				InputStream is = jf.getInputStream(je);
				while (is.read(buf, 0, buf.length) != -1);
				is.close();
				// Entries under META-INF hold the signature files and are not signed themselves.
				if (je.isDirectory() || je.getName().startsWith("META-INF/"))
					continue;
				// Code signers are known only after the entry has been read to the end, which is
				// why the read comes first.
				if (!isTrusted(je.getCodeSigners(), certs))
					throw new SecurityException("Entry " + je.getName() + " of " + jarPath
							+ " is not signed by a trusted certificate");
			}
		} finally {
			jf.close();
		}
	}

	/**
	 * A signer is trusted when any certificate in its path equals a trusted one or verifies with a
	 * trusted key. null signers mean the entry is unsigned.
	 */
	private static boolean isTrusted(CodeSigner[] signers, List<X509Certificate> certs) {
		if (signers == null)
			return false;
		for (CodeSigner signer : signers) {
			for (Certificate c : signer.getSignerCertPath().getCertificates()) {
				for (X509Certificate t : certs) {
					if (c.equals(t))
						return true;
					try {
						// verify throws when the signature does not match this key, and then the
						// next certificate is tried.
						c.verify(t.getPublicKey());
						return true;
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}
}
