/*
 * Posts one header plus a data buffer to a reporting server over HTTP on its own thread and
 * interprets the text reply. The constructor only stores the two values; run calls sendData, which
 * checks that sending is allowed, gets the reply through getResponse and maps it to -1 for
 * failure, 0 for success, or an id parsed from the reply. Connection settings are copied from the
 * PhpReporter singleton when fields initialize. useGzip and DEFAULT_CHARSET are static and shared
 * by all instances, so a gzip switch made by one send applies to later ones. Failures update
 * PhpReporter's last-fail time and may move currentUrl to another server.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public  class SendDataPhpReporter extends Thread
{

    private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
    /**
     * Read once per instance at construction, so a later change in PhpReporter does not reach a
     * thread already created.
     */
    private boolean canSendData = PhpReporter.getInstance().getCanSendData();
    private static final boolean TESTING = true;
    /**
     * Static and set at class load; getResponse may set it to true, which then holds for every
     * later send.
     */
    private static boolean useGzip = PhpReporter.getInstance().isUseGzip();
    private String currentUrl = PhpReporter.getInstance().getCurrentUrl();
    
    private static Charset DEFAULT_CHARSET = PhpReporter.getInstance().getDefaultCharSet();
    private String header;
    /**
     * Held by reference, so a Success reply empties this same buffer object.
     */
    private ByteArrayOutputStream data;
    
    public SendDataPhpReporter(String header, ByteArrayOutputStream data)
    {
        super();
        setName("Dasu::SendData");
        this.header = header;
        this.data = data;
        
    }
    
    @Override
    public void run()
    {
        LOGGER.info("REPORTER: SenData Thread: Create!d " + header);
        sendData(header, data);
    }
    
    private long sendData(String header, ByteArrayOutputStream data) {
    		try  
    		{
            // When sending is disabled the buffer is left untouched and nothing goes out.
            if (!canSendData) 
            {
				return -1;
			}
            // A null buffer becomes an empty one, so only the header is posted.
            if (data == null) 
            {
				data = new ByteArrayOutputStream();
			}
            String response = getResponse(header, data);
            LOGGER.info("******REPORTER: SenData Thread: header: "+header+" reponse: " + response);
            if (response == null || response.length() == 0) {
				return -1;
			}
            // Order matters: a reply containing both "Error" and "Success" counts as failure, and
            // only "Fail" updates the last-fail time.
            if (response.contains("Error")) 
            {
				return -1;
			} 
            else if (response.contains("Fail")) 
            {
				PhpReporter.getInstance().updateLastFailTime();
				return -1;
			} 
            else if (response.contains("Success")) 
            {
				// The buffer is cleared only on Success; on every other outcome its data stays in
				// place.
				data.reset();
				return 0;
			} 
            else if (response.length() > 0) 
            {
				// A config request needs no id, so any nonempty reply without one of the keywords
				// triggers a configuration update and counts as success.
				if (header.equals("type=config")) 
				{
					PhpReporter.getInstance().updateConfig();
					return 0;
				}

				try 
				{
					// expected reply: "<length>:<id>"
					String[] pair = response.split("\\:");
					if (pair.length != 2) 
					{
						return -1;
					}

					int size = Integer.parseInt(pair[0]);
					// The length prefix rejects a cut-off reply: "3:123" gives 123, "4:123" gives
					// -1, and "3:12x" gives -1 through NumberFormatException.
					if (pair[1].length() == size) 
					{
						return Integer.parseInt(pair[1]);
					}
					return -1;
				} 
				catch (NumberFormatException e) 
				{
					return -1;
				}
			} 
            else 
            {
				return -1;
			}
		} 
    		catch (MalformedURLException e1) 
    		{
			e1.printStackTrace();
		} 
    		catch (IOException e) 
    		{
			e.printStackTrace();
			PhpReporter.getInstance().updateLastFailTime();
		}

		// Reached only after an exception; an IOException records a failure time, a
		// MalformedURLException does not.
		return -1;
	}

	
	private String getResponse(String header, ByteArrayOutputStream data) throws IOException 
	{
        URL url = null;
        // When stats recording is off or PhpReporter cannot connect, null is returned without
        // contacting anything, and sendData then answers -1.
        if (DasuConfiguration.getInstance().isRecordStats() && PhpReporter.getInstance().canConnect()) 
        {
			URLConnection urlConn = null;
			InputStream is = null;
			OutputStream os = null;
			int count = 0;
			
			try 
			{
				url = new URL(currentUrl);
				// h only labels the log line: the header's first line, or the data's first line
				// when the header is empty.
				String h = header;
				if (header.contains("\n")) 
				{
					h = header.split("\\n")[0];
				}
				if (h == null || h.length() == 0) 
				{
					h = data.toString();
					if (h.contains("\n")) 
					{
						h = h.split("\\n")[0];
					}
				}
				LOGGER.info("REPORTER: "+DateFormat.getDateTimeInstance().format(new Date()) + "]" + " Connecting to: " + url + "(" + h + ")");

			} 
			catch (MalformedURLException e2) 
			{
				// A bad URL, like a failed openConnection below, switches this instance to a new
				// random server and records a failure time.
				currentUrl = DasuManager.getInstance().getNewRandomDasuUrl();
				PhpReporter.getInstance().updateLastFailTime();
				return null;
			}

			try 
			{
				urlConn = url.openConnection();
			} catch (IOException e2) 
			{
				currentUrl = DasuManager.getInstance().getNewRandomDasuUrl();
				PhpReporter.getInstance().updateLastFailTime();
				return null;
			}
			// Opening the connection counts as recovery, so the recorded failure time is cleared
			// to -1.
			PhpReporter.getInstance().setLastFailTime(-1);

			try 
			{

				// otherwise open the required http connection
				byte[] headerB = header.getBytes(DEFAULT_CHARSET);
				byte[] dataB = data.toByteArray();
				int rawLength = headerB.length + dataB.length;
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);

				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConn.setRequestProperty("accept-encoding", "gzip");
				// Compression applies only when gzip is on and header plus data reach 150 bytes:
				// 100 + 40 = 140 bytes goes plain, 100 + 60 = 160 goes gzipped, and the
				// Content-Encoding header follows the same test as the body.
				if (rawLength >= 150 && useGzip) 
				{
					urlConn.setRequestProperty("Content-Encoding", "gzip");
				}
				os = urlConn.getOutputStream();

				if (useGzip && rawLength >= 150) 
				{
					os = new GZIPOutputStream(os);
				}
				os.write(headerB);
				if (data.size() > 0) 
				{
					os.write(dataB);
				}

				// finish writes the gzip trailer; without it the server would receive an
				// incomplete gzip stream.
				if (useGzip && os instanceof GZIPOutputStream) 
				{
					((GZIPOutputStream) os).finish();
				}
				os.flush();
				os.close();

				// switch to gzip once the server reports it in any header value
				if (TESTING) 
				{
					// Reading the header fields completes the request; any header value exactly
					// "gzip" sets the shared flag, and the break leaves only the inner loop.
					Map<String, List<String>> headers = urlConn.getHeaderFields();
					for (Map.Entry<String, List<String>> ent : headers.entrySet()) 
					{
						for (String s : ent.getValue()) 
						{
							if (s.equals("gzip")) 
							{
								useGzip = true;
								break;
							}
							if (useGzip) 
							{
								break;
							}
						}
					}
				}

				is = urlConn.getInputStream();
				// The reply is decoded as gzip only when it says it is gzip-encoded.
				if ("gzip".equals(urlConn.getContentEncoding())) 
				{
					is = new GZIPInputStream(is);
				}
				int c;
				StringBuffer sb = new StringBuffer();
				byte[] b = new byte[1];
				boolean eof = false;
				int readCount = 0;
				// Reads one byte at a time and casts each byte straight to a char, so multibyte
				// characters come out as separate chars; eof is never set, so the loop ends at end
				// of stream or after 10001 bytes.
				while (!eof) 
				{
					c = is.read(b);
					if (c < 0) 
					{
						break;
					} 
					else 
					{
						sb.append((char) b[0]);
					}
					if (++readCount > 10000) 
					{
						LOGGER.severe("REPORTER: Something wrong!?");
						break;
					}
				}
				is.close();
				return sb.toString();
			}
			finally
			{
				// Runs after success or an exception, closing whichever streams were opened, even
				// if they were already closed above.
				LOGGER.info("REPORTER: [Done]");
				if (is != null) 
				{
					try 
					{
						is.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				if (os != null) 
				{
					try 
					{
						os.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}


}
