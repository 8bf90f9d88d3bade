/*
 * Records one DNS probe: the queried server, name, options, query type, request and response
 * times, task id and failure flags, tagged ProbeType.DNS through the superclass constructor. The
 * constructor copies the dnsjava Message into the inner MessageSerializable snapshot. That
 * snapshot keeps each of the four sections as Record and RRset arrays. simpleResponse is derived
 * from the snapshot once, at construction, so response must be assigned first. Later setResponse
 * calls replace the snapshot without recomputing simpleResponse.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;

public class FactDnsProbeResult extends FactProbeResult  {
	
	public String server = null;
	public String toLookup = null;
	public String options = null;
	public Long requestTime = -1l;
	public String type = null;
	public MessageSerializable response = null;
	public Long responseTime = -1l;
	public int taskId = -1;
	/**
	 * Holds the rdata text of the first answer record, or an empty string. Only the constructor
	 * derives it, so after setResponse it keeps its old value unless setSimpleResponse is also
	 * called.
	 */
	public String simpleResponse = null;
	public boolean failed = false;
	public boolean timeout = false;


	public FactDnsProbeResult(String server, String toLookup, String options, Long requestTime, Message response, Long responseTime, String type, int taskId) {
		super(ProbeType.DNS);
		this.server = server;
		this.toLookup = toLookup;
		this.options = options;
		this.requestTime = requestTime;
		// A failed or timed-out probe has no reply, and then response stays null.
		this.response = response == null ? null : new MessageSerializable(response);
		this.responseTime = responseTime;
		this.type = type;
		this.taskId = taskId;
		// Must run after response is assigned above, since getSimpleResponse reads the snapshot.
		this.simpleResponse = getSimpleResponse();
	}

	public MessageSerializable getResponse(){
		return response;
	}
	
	/**
	 * A null response gives an empty string. An empty answer section comes back as a zero-length
	 * array, so rec[0] throws and the catch also returns an empty string.
	 */
	public String getSimpleResponse(){
		if(response != null){
			try{
				// section 1 is the answer section
				Record[] rec = response.getSectionArray(1);
				return rec[0].rdataToString();
			}catch(Exception e){
				return "";
			}
		}else{
			return "";
		}
	}
	
	
	/**
	 * Expects a non-null response, and only section indexes 0 to 3 are stored; any other index
	 * makes the list throw IndexOutOfBoundsException.
	 */
	public Record[] readSection(int i){
		return response.getSectionArray(i);
	}
	

	public String getOptions() {
		return options;
	}

	/**
	 * Returns the same snapshot reference as getResponse.
	 */
	public MessageSerializable readMessage(){
		return response;
	}
	
	/**
	 * Replaces the snapshot as given; simpleResponse is not recomputed.
	 */
	public void setResponse(MessageSerializable response) {
		this.response = response;
	}

	/**
	 * Wraps the Message the same way the constructor does, mapping null to null; simpleResponse
	 * keeps its earlier value.
	 */
	public void setResponse(Message response) {
		this.response = response == null ? null : new MessageSerializable(response);
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Long requestTime) {
		this.requestTime = requestTime;
	}

	public Long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Long responseTime) {
		this.responseTime = responseTime;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToLookup() {
		return toLookup;
	}

	public void setToLookup(String toLookup) {
		this.toLookup = toLookup;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setSimpleResponse(String simpleResponse) {
		this.simpleResponse = simpleResponse;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}
	
	
	/**
	 * Snapshot of a dnsjava Message that keeps, for each section index, the Record array and the
	 * RRset array the Message returned. As a non-static inner class, each instance is tied to an
	 * enclosing FactDnsProbeResult.
	 */
	public class MessageSerializable implements Cloneable, Serializable{
		private static final long serialVersionUID = 1L;
		private List<Record[]> sectionsRecord = new LinkedList<Record[]>();
		private List<RRset[]> sectionsRRSets = new LinkedList<RRset[]>();
		private Record[] emptyRecordArray = new Record[0];
		private RRset[] emptyRRsetArray = new RRset[0];
		
		public MessageSerializable(Message msg){
			// copies the four message sections (0..3)
			for(int i = 0;i <= 3;i++){
				// Each pass adds at position i to a list that holds exactly i elements, so the
				// call acts as an append and list position equals section number.
				sectionsRecord.add(i, msg.getSectionArray(i));
				sectionsRRSets.add(i, msg.getSectionRRsets(i));
			}
		}
			
		/**
		 * A stored null comes back as the shared empty array, so callers can loop or check length
		 * without a null test.
		 */
		public Record[] getSectionArray(int section) {
			if (sectionsRecord.get(section) == null)
				return emptyRecordArray;
			else
				return sectionsRecord.get(section);
		}
		
		/**
		 * Applies the same null-to-empty rule to the RRset view of a section.
		 */
		public RRset[] getSectionRRsets(int section) {
			if (sectionsRRSets.get(section) == null)
				return emptyRRsetArray;
			else
				return sectionsRRSets.get(section);
		}
		
		
	}
	
}
