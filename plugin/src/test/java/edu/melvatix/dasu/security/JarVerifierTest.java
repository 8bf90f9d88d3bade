/*
 * Checks JarVerifier.verify against a signed rules jar and variants of it. The correctly signed
 * jar, checked against the bundled trust store, must pass, and every other case must throw.
 */
package edu.melvatix.dasu.security;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;

import org.junit.Test;

import edu.melvatix.dasu.RulesJars;

/** JarVerifier refuses every jar that is not wholly signed, unaltered, by a trusted certificate. */
public class JarVerifierTest {

	static KeyStore store(String path, String pass) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Absolute paths are read from disk; other paths are read as class-path resources.
		try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : JarVerifierTest.class.getClassLoader().getResourceAsStream(path)) {
			ks.load(in, pass.toCharArray());
		}
		return ks;
	}

	static String file(byte[] jar) throws Exception {
		File f = File.createTempFile("rules", ".jar");
		f.deleteOnExit();
		Files.write(f.toPath(), jar);
		return f.getPath();
	}

	static void refused(String jar, KeyStore ks) {
		// Any Exception counts as a refusal. fail throws an AssertionError, which is an Error, so
		// an accepted jar still fails the test.
		try {
			JarVerifier.verify(jar, ks);
			fail("accepted " + jar);
		} catch (Exception e) {
			// refused
		}
	}

	@Test
	public void refusesUnsignedAlteredAddedAndUntrusted() throws Exception {
		KeyStore trusted = store("dasu_keyStore.jks", "KEYSTORE_PASSWORD");
		byte[] signed = RulesJars.sign(RulesJars.unsigned("2.0", new HashMap<String, String>()));
		String good = file(signed);
		JarVerifier.verify(good, trusted);
		refused(file(RulesJars.unsigned("2.0", new HashMap<String, String>())), trusted);
		refused(file(RulesJars.tamper(signed, "rules/base.drl")), trusted);
		refused(file(RulesJars.tamper(signed, "rules/added.drl")), trusted);
		KeyStore other = store(System.getProperty("dasu.tls.keystore"), "changeit");
		refused(good, other);
		// An uninitialized store, and then the same store loaded empty, must both refuse the jar.
		KeyStore empty = KeyStore.getInstance("JKS");
		refused(good, empty);
		empty.load(null, null);
		refused(good, empty);
		refused(good + ".missing", trusted);
	}
}
