package edu.melvatix.dasu.security;

import edu.melvatix.dasu.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * This class is used in order to verify/parse the local dasu experiments files
 * it should provide verification for dasu experiments to be run on the local device
 */

public class DigitalSignatureManager {
	
	/**
	 * Every certificate key is tried with this one algorithm, so signatures must be made with it.
	 */
	static String sigAlg = "SHA1withDSA";
	
	/**
	 * Loaded once when the class initializes. An empty list makes every verify return false.
	 */
	private static ArrayList<X509Certificate> certs = loadCertificates();

	
	  /**
     * This is the global logger for Dasu.
     **/
    private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

   
    /**
	 * function used to verify authenticity of a datafile against
	 * hashed message digest and a public key
	 */
	private static boolean verify(String datafile, byte[] sigbytes, PublicKey pk)
	{
		try {
			// Any failure, including a missing data file, reads as an invalid signature.
			Signature sig = Signature.getInstance(sigAlg);
			sig.initVerify(pk);

			// read the data for signing
			FileInputStream fis = new FileInputStream(datafile);
			// Data is fed in 1024-byte chunks. read returns -1 at end of file, which ends the
			// loop.
			byte[] dataBytes = new byte[1024];

			int nread = fis.read(dataBytes);
			while (nread > 0) {
				sig.update(dataBytes, 0, nread);
				nread = fis.read(dataBytes);
			};
			fis.close();
			return sig.verify(sigbytes);
		} catch (Exception e) {
			return false;
		}
	}
	
	static private char[] hexChars = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F'
	};

	
	/**
	 * function used to convert byte array into string
	 * representation of hex values
	 */
	public static String byteArray2Hex(byte[] ba) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			// Masking before the shift keeps a negative byte from sign-extending into a negative
			// index. The byte -1 gives 15 and 15, written "FF".
			int hbits = (ba[i] & 0xf0) >> 4;
			int lbits = ba[i] & 0xf;
			sb.append(""+ hexChars[hbits] + hexChars[lbits]);
		}
		return sb.toString();
	}

	
	/**
	 * function used to read a signature file
	 * @throws IOException
	 */
	public static byte[] readSignatureFile(String filename) throws IOException
	{
		// A missing file throws IOException, which verify reports as no signature.
		FileInputStream sigfis = new FileInputStream(filename);
		byte[] sigToVerify = new byte[sigfis.available()];
		sigfis.read(sigToVerify);
		sigfis.close();
		return sigToVerify;
	}

	
	/**
	 * function used to read the file into byte array
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(String filename) throws IOException {
		File file = new File(filename);

		// Make sure the path points to a regular file
		if (!file.isFile()) {
			throw new IOException("Not a valid file to read " +file.getName());
		}

		InputStream is = new FileInputStream(file);
		long length = file.length();

		// An empty file gives an empty array, and the loop below does not run.
		byte[] bytes = new byte[(int)length];
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * function used to retrieve a DSA public key from a file
	 * @throws Exception
	 */
	public static PublicKey getPublicKeyFromFile(String pubKeyFilename)
			throws Exception {
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(getBytesFromFile(pubKeyFilename));

		// The bytes must be an X.509-encoded DSA public key, or generatePublic throws.
		KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		return keyFactory.generatePublic(pubKeySpec);
	}
	
	/**
	 * function used to retrieve a DSA public key from encoded bytes
	 * @throws Exception
	 */
	public static PublicKey getPublicKeyFromBytes(byte[] keyBytes)
			throws Exception {
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);

		KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		return keyFactory.generatePublic(pubKeySpec);
	}


	/**
	 * Validate signature to ensure integrity
	 */
	public static boolean verify(String dataFile, String signatureFile) {
		boolean result = false;
		
		try {
			byte[] sigbytes = readSignatureFile(signatureFile);
			result = verify(dataFile, sigbytes);
			// The debug flag only controls logging. The returned result is always the signature
			// check.
			if (Main.AME_DEBUG_SKIP_DOWNLOAD) {
				StringBuilder sb = new StringBuilder();
				sb.append("AME: verify: " + dataFile + "\n" + signatureFile + "\n");
				sb.append("AME: Signature(in hex):: " + byteArray2Hex(sigbytes) + "\n");
				sb.append("Signature Verification Result = " + result + "\n");
				LOGGER.info(sb.toString());
				LOGGER.info("AME: certs: " + certs.size());
			}
		} catch (IOException e) {
			LOGGER.warning("AME: No digital signature was provided for experiment...");
		}
		return result;
	}

    private static ArrayList<X509Certificate> loadCertificates() {
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			// A missing resource gives a null stream, and load with null creates an empty key
			// store, so certs ends up empty.
			try (InputStream is = ClassLoader.getSystemResourceAsStream("dasu_keyStore.jks")) {
				ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
			}

			Enumeration<String> en = ks.aliases();
			while (en.hasMoreElements()) {
				String alias = en.nextElement();
				// Only trusted-certificate entries are used. Key entries are skipped.
				if (ks.isCertificateEntry(alias)) {
					certs.add((X509Certificate) ks.getCertificate(alias));
				}
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid keystore");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid algorithm");
		} catch (CertificateException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: invalid certificate");
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.severe("ERROR: IO problem with keystore");
		}
		return certs;
    }

	private static boolean verify(String datafile, byte[] sigbytes) {
		boolean verified = false;
		// The first certificate that verifies wins. An empty list returns false.
		for(X509Certificate certificate : certs) {
			verified = verify(datafile, sigbytes, certificate.getPublicKey());
			if(verified) break;
		}
		return verified;
	}

}
