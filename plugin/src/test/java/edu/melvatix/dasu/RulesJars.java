package edu.melvatix.dasu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/** Rules jars for tests: the build's jar with entries replaced, signed with the build's key (dasu.signer.keystore). */
public final class RulesJars {
	public static final String PASS = "KEYSTORE_PASSWORD";

	private RulesJars() {}

	/** The bundled jar's entries (no signature files), with VERSION set and the given entries put in. */
	public static byte[] unsigned(String version, Map<String, String> put) throws Exception {
		// The bundled jar must be a plain file on the test classpath. If it sat inside a jar, the
		// URI would not convert to a File.
		File bundled = new File(RulesJars.class.getClassLoader().getResource("DasuUiRulesModules_2.0.jar").toURI());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipFile zf = new ZipFile(bundled); JarOutputStream out = new JarOutputStream(bos)) {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				// The old signature files are dropped because the content changes. VERSION and the
				// given entries are replaced, not duplicated.
				if (ze.getName().startsWith("META-INF/") || ze.getName().equals("VERSION") || put.containsKey(ze.getName())) continue;
				out.putNextEntry(new JarEntry(ze.getName()));
				try (InputStream in = zf.getInputStream(ze)) {
					in.transferTo(out);
				}
			}
			// Changes the caller's map, which must be mutable and afterwards holds VERSION.
			put.put("VERSION", version);
			for (Map.Entry<String, String> p : put.entrySet()) {
				out.putNextEntry(new JarEntry(p.getKey()));
				out.write(p.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bos.toByteArray();
	}

	/** The build's signing key (alias dasu in dasu.signer.keystore) with its certificate chain. */
	public static KeyStore.PrivateKeyEntry key() throws Exception {
		// The same password opens both the store and the dasu key entry.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("dasu.signer.keystore"))) {
			ks.load(in, PASS.toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry("dasu", new KeyStore.PasswordProtection(PASS.toCharArray()));
	}

	/** Signs the jar with the build's signing key. */
	public static byte[] sign(byte[] jar) throws Exception {
		KeyStore.PrivateKeyEntry key = key();
		// JarSigner signs a ZipFile, so the bytes pass through a temporary file.
		File tmp = File.createTempFile("unsigned", ".jar");
		Files.write(tmp.toPath(), jar);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipFile zf = new ZipFile(tmp)) {
			new JarSigner.Builder(key).build().sign(zf, out);
		}
		tmp.delete();
		return out.toByteArray();
	}

	/** The signed jar with one byte of entry name changed in its content (added unsigned when absent); signature files kept. */
	public static byte[] tamper(byte[] signed, String name) throws Exception {
		File tmp = File.createTempFile("signed", ".jar");
		Files.write(tmp.toPath(), signed);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipFile zf = new ZipFile(tmp); JarOutputStream out = new JarOutputStream(bos)) {
			// An absent entry is added first, with no digest in the manifest, so it is unsigned.
			if (zf.getEntry(name) == null) {
				out.putNextEntry(new JarEntry(name));
				out.write('x');
			}
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				byte[] data;
				try (InputStream in = zf.getInputStream(ze)) {
					data = in.readAllBytes();
				}
				// Flips the lowest bit of the middle byte. A 10-byte entry changes at index 5, and
				// an empty entry throws here.
				if (ze.getName().equals(name)) data[data.length / 2] ^= 1;
				out.putNextEntry(new JarEntry(ze.getName()));
				out.write(data);
			}
		}
		tmp.delete();
		return bos.toByteArray();
	}
}
