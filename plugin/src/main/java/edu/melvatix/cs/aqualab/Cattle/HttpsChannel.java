/*
 * Fetches JSON documents and files over HTTPS from a configured host, port and base resource path,
 * using one socket factory shared by all instances. addKeyStore rebuilds that factory from every
 * key store added so far, so key stores should be added before the requests that need them. Each
 * GET records the time and count of attempts, and failures are logged rather than thrown.
 * Instances serialize through a versioned custom format.
 */
package edu.melvatix.cs.aqualab.Cattle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsChannel implements Serializable  {
	
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every instance and changed only inside the synchronized addKeyStore.
	 */
	private static ArrayList<KeyStore> TRUSTED_KEYSTORES = new ArrayList<KeyStore>();
	private static SocketFactory SSL_FACTORY = SSLSocketFactory.getDefault();
	
	/**
	 * Appends the store, then builds a new factory over the whole list; if building fails, both
	 * the list and the previous factory are restored and false is returned.
	 */
	public static synchronized boolean addKeyStore(KeyStore ks) {
		TRUSTED_KEYSTORES.add(ks);
		SocketFactory old_factory = SSL_FACTORY;
		try {
			SSL_FACTORY = new SelfSignedSSLSocketFactory(TRUSTED_KEYSTORES);
			return true;
		} catch (KeyManagementException kme) {
			SSL_FACTORY = old_factory;
			TRUSTED_KEYSTORES.remove(ks);
			return false;
		} catch (NoSuchAlgorithmException nsae) {
			SSL_FACTORY = old_factory;
			TRUSTED_KEYSTORES.remove(ks);
			return false;
		}
	}
	
	/**
	 * -1 means no request has been made yet.
	 */
	private long last_attempt = -1; // keep track of last attempt time
	private int num_attempts = 0; // keep track of the number of attempts
	
	private String dest_host;
	private int dest_port = 443;
	private String resource;
	
	private List<JSONObject> beefs = new ArrayList<JSONObject>();
	
	public HttpsChannel(String hostname, Integer port, String resource) {
		this.setDestinationHost(hostname);
		// The Integer is unboxed here, so a null port throws NullPointerException.
		this.setDestinationPort(port);
		this.setResource(resource);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.dest_host);
		sb.append(":");
		sb.append(String.valueOf(this.dest_port));
		sb.append(this.resource);
		return sb.toString();
	}
	
	public void setDestinationHost(String dest) {this.dest_host=dest;}
	public void setDestinationPort(int port) {this.dest_port=port;}
	public void setResource(String res) {this.resource=res;}
	public long getLastAttempt() {
		return this.last_attempt;
	}
	public int getNumAttempts() {
		return this.num_attempts;
	}
	
	public JSONObject GETData(String resource){
		JSONObject ret = null ;
		try{
			LOGGER.info("CONFIG: Contacting " + this.dest_host + ":" + this.dest_port + "/" + this.resource + "/" + resource);
			URL url = new URL(this.dest_host + ":" + this.dest_port + "/" + this.resource + "/" + resource);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// The cast holds only while the shared factory is an SSLSocketFactory, as the default
			// one is.
			conn.setSSLSocketFactory((SSLSocketFactory) SSL_FACTORY);
			InputStream inputStream = conn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line  = null;
			String res = new String();
			// readLine strips line breaks, so the body is joined into one string before parsing.
			while((line = bufferedReader.readLine()) != null){
				res = res.concat(line);
			}
			
			LOGGER.info("CONFIG: Received (" + res + ")");
			ret = new JSONObject(res);
			
		}
		catch (Exception e)
		{
			// Any failure, including a body that is not valid JSON, is only logged, and the method
			// returns null.
			LOGGER.info("CONFIG: ERROR: "+e.getMessage());
		}
		this.last_attempt = System.currentTimeMillis();
		this.num_attempts++;
		return ret;
	}
	
	/**
	 * Streams the response into the named file in 1024-byte chunks, overwriting it; returns false
	 * if the download or the closing fails, which can leave a partial file.
	 */
	public boolean GETFile(String resource, String file){
		boolean ret = true;
		int chunkSize = 1024; 
		InputStream inputStream = null;
		OutputStream outStream = null;
		try{
			URL url = new URL(this.dest_host + ":" + this.dest_port + "/" + this.resource + "/" + resource);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory((SSLSocketFactory) SSL_FACTORY);
			inputStream = conn.getInputStream();
			int ByteRead;
			outStream = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buf = new byte[chunkSize];
			while((ByteRead = inputStream.read(buf)) != -1) {
				outStream.write(buf, 0, ByteRead);
			}
			LOGGER.info("CONFIG: Downloaded Successfully (" + url + ")");
		}catch(Exception e){
			LOGGER.info("CONFIG: downloadFileFromURL: Timeout: " + this.dest_host + ":" + this.dest_port+"/"+this.resource+"/"+resource);
			ret = false;
		}
		finally {
			try {
				if (inputStream != null)inputStream.close();
				if (outStream != null)outStream.close();
			}
			catch (IOException e) {
				LOGGER.warning("CONFIG: downloadFileFromURL: File not found!: " + file);
				ret = false;
			}
		}
		this.last_attempt = System.currentTimeMillis();
		this.num_attempts++;
		return ret;
		}
	
	
	
	public void clear() {
		this.beefs = new ArrayList<JSONObject>();
	}
	
	/**
	 * Writes a version number first, then the fields and each JSON object as its string;
	 * readObject must read in exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(1L); // Version 
		out.writeLong(this.last_attempt);
		out.writeInt(this.num_attempts);
		out.writeObject(this.dest_host);
		out.writeInt(this.dest_port);
		out.writeObject(this.resource);
		out.writeInt(this.beefs.size());
		for(int i=0;i<this.beefs.size();i++) {
			out.writeObject(this.beefs.get(i).toString());
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		long serialVersionID = in.readLong();
		// Only version 1 is read; for any other value the fields keep Java defaults (null, 0),
		// because field initializers do not run when deserializing.
		switch ((int) serialVersionID) {
		case 1: // Current Version
			this.last_attempt = in.readLong();
			this.num_attempts = in.readInt();
			this.dest_host = (String) in.readObject();
			this.dest_port = in.readInt();
			this.resource = (String) in.readObject();
			this.beefs = new ArrayList<JSONObject>();
			int num_beefs = in.readInt();
			try {
				// A JSONException ends the loop and keeps the objects parsed before it.
				for (int i=0; i < num_beefs; i++) {
					this.beefs.add(new JSONObject((String) in.readObject()));
				}
			} catch (JSONException je) {
				// Squash hard.
			}
			break;
		}
	}
	
	/**
	 * Loads a JKS key store whose path and password come from system properties, trusts it, and
	 * fetches UpdateConfig.php from the configured server.
	 */
	public static void main(String [] args){
		
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			FileInputStream is = new FileInputStream(new File(System.getProperty("dasu.configserver.keystore", "/path/to/keystore.jks")));
			ks.load(is, System.getProperty("dasu.configserver.keystore.password", "KEYSTORE_PASSWORD").toCharArray());
			addKeyStore(ks);
			HttpsChannel https = new HttpsChannel(System.getProperty("dasu.configserver.host", "https://config-server.example"),
					Integer.getInteger("dasu.configserver.port", 443), "config/data/dasu/dynamic/");
			https.GETData("UpdateConfig.php");
			
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
