package edu.melvatix.cs.aqualab.Cattle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A batch of JSON objects sent as one HTTP/1.0 POST over a raw socket, optionally through SSL.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	// Trusted key stores for SSL
	private static ArrayList<KeyStore> TRUSTED_KEYSTORES = new ArrayList<KeyStore>();

	// Base SSL factory
	private static SocketFactory SSL_FACTORY = SSLSocketFactory.getDefault();

	/**
	 * Adds a key store to the list of trusted key stores for SSL reports and
	 * starts using them.  If something fails along the way, the key 
	 * store is not added and the previous SSL factory is kept.
	 * 
	 * @param ks The keystore to add.
	 * @return Whether the keystore was added successfully.
	 */
	public static synchronized boolean addKeyStore(KeyStore ks) {
		// Added first because the factory is built from the whole list. The store is removed again
		// if building fails.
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
	 * Reports summarize the outcome of an attempt to send a message
	 */
	public class ReportResult {
		public boolean success = false;
		public int HTTP_code = -1;
		public JSONObject response = null;
		public List<JSONObject> responses = new ArrayList<JSONObject>();
		public Exception exception;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("success: ");
            sb.append(success);
            // The response is shown only when there was no exception and the status was 200.
            if (exception != null) {
                sb.append(", exception: ");
                sb.append(exception.toString());
            } else {
                sb.append(", HTTP_CODE: ");
                sb.append(HTTP_code);
				if (HTTP_code == 200) {
					sb.append(", response: ");
					if (response == null) {
						sb.append("null");
					} else {
						sb.append(response.toString());
					}
				}
            }
            return sb.toString();
        }
	}

	// The format for HTTP POSTs; the body is a bunch of newline terminated
	// JSON objects.
	private static final String POST_FORMAT = "POST %s HTTP/1.0\r\n"
			+ "Content-Length: %d\r\n"
			+ "\r\n" // separator, marking the beginning of the message body
			+ "%s\r\n"; // the body of the message

	/* Report Variables */
	private long last_attempt = -1; // keep track of last attempt time
	/**
	 * Both counters change in send's finally block, so failed attempts count too.
	 */
	private int num_attempts = 0; // keep track of the number of attempts
	private String dest_host;
	private int dest_port = 80;
	private String resource;

	// List of JSON objects to be included in the body of POSTs.
	private List<JSONObject> beefs;

	/**
	 * beefs is always null at this point, so a fresh empty list is always made.
	 */
	public Report() {
		// Initialize the JSON object list
		if (beefs == null) {
			beefs = new ArrayList<JSONObject>();
		}
	}

	public Report(JSONObject init) {
		this.beefs = new ArrayList<JSONObject>();
		this.beefs.add(init);
	}

	/**
	 * The caller's list is kept, not copied, so later changes to it alter what is sent.
	 */
	public Report(List<JSONObject> inits) {
		this.beefs = inits;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Report facing ");
		sb.append(this.dest_host);
		sb.append(":");
		sb.append(String.valueOf(this.dest_port));
		sb.append(this.resource);
		sb.append(" carrying ");
		for (JSONObject beef : this.beefs) {
			sb.append(beef.toString());
		}
		return sb.toString();
	}

	public void setDestinationHost(String dest) {
		this.dest_host = dest;
	}

	public void setDestinationPort(int port) {
		this.dest_port = port;
	}

	public void setResource(String res) {
		this.resource = res;
	}

	public long getLastAttempt() {
		return this.last_attempt;
	}

	public int getNumAttempts() {
		return this.num_attempts;
	}

	/**
	 * Attempt to send this report. Reports of both success and failure are
	 * returned, and the report stored is updated as well.
	 * 
	 * @param ssl
	 *            Whether to use SSL when sending the message
	 * @return A ReportResult object describing the results of the attempt.
	 */
	public ReportResult send(boolean ssl) {

		// Both destination host and resource must be set before sending.
		if (this.dest_host == null) {
			throw new IllegalStateException("No destination host set!");
		}
		if (this.resource == null) {
			throw new IllegalStateException("No HTTP resource set!");
		}

		ReportResult retval = new ReportResult();

		Socket s = null;
		PrintWriter out = null;
		BufferedReader in = null;

		try {
			if (ssl) {
				s = SSL_FACTORY.createSocket(this.dest_host, this.dest_port);
			} else {
				s = new Socket(this.dest_host, this.dest_port);
			}
			out = new PrintWriter(s.getOutputStream(), false);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));

			StringBuilder sb = new StringBuilder();
			for (JSONObject beef : this.beefs) {
				sb.append(beef.toString());
				sb.append("\n");
			}
			String json_out = sb.toString();
			// For example, two objects give a body of "{..}\n{..}\n" with Content-Length 2 longer
			// than the JSON text. The length counts the bytes the writer's default charset makes.
			String post = String.format(POST_FORMAT, this.resource,
					json_out.getBytes().length, json_out);

			out.write(post);
			out.flush();

			// Read the HTTP Response code, fail if invalid
			String reply = in.readLine();
			if (reply == null) {
				if (ssl) {
					// ProtocolException is an IOException, so it is kept in the result below.
					throw new ProtocolException(
							"No response read - maybe you need to turn off SSL?");
				} else {
					throw new ProtocolException(
							"No response read - maybe you need to turn on SSL?");
				}
			}
			// Parse the status code from the status line ourselves
			retval.HTTP_code = Integer.parseInt(reply.split("\\s")[1]);

			// Check HTTPS reply code and verify/respond to JSON response
			boolean HTTP_success = retval.HTTP_code == 200;
			// Any other status leaves success false with no exception and no responses.
			if (HTTP_success) {
				// Move message reader to the payload (skip headers)
				while ((reply = in.readLine()) != null && !reply.equals(""))
					;

				// Read the response, which should be a bunch of newline 
				// separated JSON objects (each terminated by a newline).
				while ((reply = in.readLine()) != null) {
					// Each line must be one complete JSON object. A bad line ends reading with a
					// recorded JSONException.
					retval.responses.add(new JSONObject(reply));
				}

                // Keep the first response as the single response
                if (retval.responses.isEmpty()) {
                    throw new ProtocolException("No response body read");
                }
                retval.response = retval.responses.get(0);
				
				// Need every response to be without errors
				boolean all_succeeded = true;
				// Success requires that no response object has an "error" key.
				for (JSONObject response : retval.responses) {
                    boolean response_ok = !response.has("error");
					all_succeeded &= response_ok;
				}
				
				retval.success = all_succeeded;
			}

		} catch (JSONException jsone) {
			retval.exception = jsone;
		} catch (UnknownHostException uhe) {
			retval.exception = uhe;
		} catch (IOException ioe) {
			retval.exception = ioe;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				// Do nothing
			}

			// Update time/count since last send
			this.last_attempt = System.currentTimeMillis();
			this.num_attempts++;
		}

		return retval;
	}

	/**
	 * Clears POST data.
	 */
	public void clear() {
		this.beefs = new ArrayList<JSONObject>();
	}

	/**
	 * A shallow copy: the list is new but shares the same JSONObject instances. Attempt time and
	 * count start over at -1 and 0.
	 */
	public Report clone() {
		List<JSONObject> beefs_copy = new ArrayList<JSONObject>(
				this.beefs.size());
		for (JSONObject beef : this.beefs) {
			beefs_copy.add(beef);
		}
		Report ret = new Report(beefs_copy);
		ret.setDestinationHost(this.dest_host);
		ret.setDestinationPort(this.dest_port);
		ret.setResource(this.resource);
		return ret;
	}

	/**
	 * Do not use. Deprecated. This method returns the first JSON in the list
	 * of JSONs to be sent in the report, adding an empty one if the list is
	 * empty.
	 * 
	 * @return The first JSON object of the report.
	 */
	@Deprecated
	public JSONObject getJSON() {
		// Reading through this method can add an empty object, which then gets sent.
		if (this.beefs.size() == 0) {
			this.beefs.add(new JSONObject());
		}
		return this.beefs.get(0);
	}

	/**
	 * Returns the list of JSON objects that will be sent in the report. This is
	 * the preferred method to get the payload of the report, if necessary.
	 * 
	 * @return The list of JSON objects of the report.
	 */
	public List<JSONObject> getJSONList() {
		// The live list; changes made through it go into the next send.
		return this.beefs;
	}

	/* ============================= */
	/* CATTLE SERIALIZATION FORMATS */
	/* ============================= */

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The write order must match readObject field for field.
		out.writeLong(1L); // Version
		out.writeLong(this.last_attempt);
		out.writeInt(this.num_attempts);
		out.writeObject(this.dest_host);
		out.writeInt(this.dest_port);
		out.writeObject(this.resource);
		out.writeInt(this.beefs.size());
		for (int i = 0; i < this.beefs.size(); i++) {
			out.writeObject(this.beefs.get(i).toString());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Only version 1 is read. Other versions leave every field at its default.
		long serialVersionID = in.readLong(); // Always read version first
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
				for (int i = 0; i < num_beefs; i++) {
					this.beefs.add(new JSONObject((String) in.readObject()));
				}
			} catch (JSONException je) {
				// Squash hard.
			}
			break;
		}
	}

}
