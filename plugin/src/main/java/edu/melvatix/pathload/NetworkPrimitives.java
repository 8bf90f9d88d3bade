package edu.melvatix.pathload;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains common code shared by sender, receiver.
 * 
 *
 */
public class NetworkPrimitives {
	protected final static int TIMEOUT = 10000; // 10 sec
	protected final static boolean DEBUG = true;
	protected final static int TCPSND_PORT = 55002;
	protected final static int UDPRCV_PORT = 55001;
	protected final static int UDP_BUFFER_SZ = 400000; // 400 KBytes

	protected static boolean quiet = false;

	// Variables associated  with estimate bw from sender
	protected static int max_pkt_sz = 1472;
	protected static Integer cur_pkt_sz = -1;
	protected static long transmissionRate;
	protected static Integer streamLen;
	protected static Long minTimeInterval, timeInterval, sndTimeInterval;
	protected static int numStream;

	// Lower Bound parameters
	protected final static int SCALE_FACTOR = 2;
	protected final static int MIN_TIME_INTERVAL = 7; // usec. For now, hard lower bound for timeInterval
	protected final static int MAX_TIME_INTERVAL = 200000; // for slow probing if needed
	protected final static int MIN_PKT_SZ = 200;
	protected final static int MAX_TRAIN = 5;
	protected final static int TRAIN_LEN = 50;
	protected final static int MAX_STREAM_LEN = 400;
	protected final static int STREAM_LEN = 100;
	protected final static int NUM_STREAM = 12;

	//CTR Codes sent from Sender
	protected static int CTR_CODE = 0x40000000; 
	protected static int SEND_FLEET=1;
	protected static int RECV_FLEET=2;
	protected static int CONTINUE_STREAM=3;
	protected static int FINISHED_STREAM=7;
	protected static int TERMINATE=5;
	protected static int ABORT_FLEET=6;
	protected static int SEND_TRAIN=8;
	protected static int FINISHED_TRAIN=9;
	protected static int BAD_TRAIN=10;
	protected static int GOOD_TRAIN=11;

	static Charset charset = Charset.forName("ISO-8859-1");
	
	static  CharsetEncoder encoder = charset.newEncoder();
	static CharsetDecoder decoder = charset.newDecoder();

	
	/*
	 *	Code for reading and writing over the TCP control connection
	 */
	protected static ThreadLocal<ArrayList<String>> inPackets = 
		ThreadLocal.withInitial(() -> new ArrayList<String>(max_pkt_sz));
	
	/**
	 * Estimates latency of calling System.nanoTime()
	 * @return the median latency of System.nanoTime, in nanoseconds
	 */
	static long getTimeOfDayLatency() {
		
		List<Long> calls = new ArrayList<Long>();
		for (int i=0; i<30;i++) {
			Long before = System.nanoTime();
			Long after  = System.nanoTime();
			calls.add(after-before);
		}
		
		Collections.sort(calls);
		// With 30 samples this picks index 14, the lower of the two middle values, after sorting
		// ascending.
		System.out.println("DEBUG:: getTimeOfDayLatency = " + calls.get(calls.size()/2 - 1));
		return calls.get(calls.size()/2 - 1);
	}

	/*
	 * Sends a control message over the TCP channel; each message is
	 * terminated by ':'
	 */
	static void SendCtrMesg(SocketChannel tcpSocketChannel, String ctr_code){
		// Appending ':' lets the receiver split several queued messages that arrive in one read.
		ctr_code  = ctr_code + ":";
		// getBytes uses the platform charset, while the reader decodes ISO-8859-1; both agree only
		// for plain ASCII digits.
		byte[] ctr_buff = ctr_code.getBytes();

		try {
			if (!tcpSocketChannel.isBlocking())	{
				// A message longer than max_pkt_sz bytes would overflow this buffer.
				ByteBuffer buf = ByteBuffer.allocateDirect(max_pkt_sz);
				buf.put(ctr_buff);
				buf.flip();
				// On a non-blocking channel a single write may send fewer bytes than remain in the
				// buffer.
				tcpSocketChannel.write(buf);
				tcpSocketChannel.socket().getOutputStream().flush();
			}
			else {			
				BufferedWriter r = 
					new BufferedWriter(new OutputStreamWriter(tcpSocketChannel.socket().getOutputStream()));
				r.write(ctr_code);
				r.flush();
			}
			
		} catch (IOException e) {
			System.err.println("SendCtrMesg ERROR: the TCP connection maybe have been closed, retrying....");	
		}
	}

	/* Sends one control code, CTR_CODE | code */
	static void sendCode(SocketChannel tcpSocketChannel, int code) {
		SendCtrMesg(tcpSocketChannel, "" + (CTR_CODE | code));
	}

	/*
	 * Receives control messages over the TCP channel; messages are
	 * separated by ':' and queued, the first one is returned (-1 if none)
	 */
	 public static Long RcvCtrMesg(SocketChannel tcpSocketChannel, int timeout) {
		// At most max_pkt_sz bytes or chars are taken per call; anything beyond stays for the next
		// read.
		ByteBuffer buf = ByteBuffer.allocateDirect(max_pkt_sz);

		// Messages already queued from an earlier read are served first, without touching the
		// socket.
		if(inPackets.get().size() > 0)
			return Long.valueOf(inPackets.get().remove(0)).longValue();

		try {

			buf.clear();
			// The socket timeout applies to the blocking stream read; a non-blocking read returns
			// at once.
			tcpSocketChannel.socket().setSoTimeout(timeout);
			int numBytesRead = 0;
			String packet = "";
			
			if (!tcpSocketChannel.isBlocking())	{
				numBytesRead = tcpSocketChannel.read(buf);
				buf.flip();
				packet = decoder.decode(buf).toString();
			}
			else {
				// Reads straight into buf, so no reader keeps bytes beyond it; a read that ends inside
				// a message goes on until its ':' arrives.
				ReadableByteChannel in = Channels.newChannel(tcpSocketChannel.socket().getInputStream());
				do
					numBytesRead = in.read(buf);
				while (numBytesRead > 0 && buf.get(buf.position() - 1) != ':' && buf.hasRemaining());
				buf.flip();
				packet = charset.decode(buf).toString();
			}
		
			// A read of 0 or -1 queues nothing, so the call returns -1.
			if (numBytesRead >0) {
				RetPacketPayload(packet);
			} 
		} catch (SocketTimeoutException e) {
			// A timeout ends only this exchange: -1 is returned.
			System.out.println("TIMEOUT Reading Control Channel");

		} catch (IOException e1) {
			System.err.println("RcvCtrMesg ERROR: the TCP connection maybe have been closed, retrying....");
		}

		if(inPackets.get().size() > 0) {
			// A non-numeric token, for example an empty one, makes valueOf throw
			// NumberFormatException.
			return Long.valueOf(inPackets.get().remove(0)).longValue();
		} else {
			return (long) -1;
		}
	}

	public static void RetPacketPayload(String param) {
		// split drops trailing empty tokens, so "3:7:" queues "3" and "7".
		for(String s: param.split(":"))
			inPackets.get().add(s);
	}
}
