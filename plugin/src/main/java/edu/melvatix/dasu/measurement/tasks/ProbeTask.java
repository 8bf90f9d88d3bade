/*
 * Describes a measurement job that probes a list of addresses with a probe type, priority, time
 * window, parameters, task and source types and an optional target. getSubTasks splits the job
 * into one ProbeSubTask per distinct address, each pointing back to its parent; Queue.push stamps
 * and queues these subtasks one by one. Jobs are equal when their taskId matches, while subtasks
 * are equal when taskId, address and source type all match.
 */
package edu.melvatix.dasu.measurement.tasks;

import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProbeTask implements Serializable {
	/**
	 * Set from System.nanoTime() when the object is built; equals and hashCode use taskId instead.
	 */
	public long 				id = System.nanoTime();
	public Integer 				taskId;
	public Integer 				priority  		= 0;
	/**
	 * The first constructor keeps the -1 defaults, and toString turns them into a Date like any
	 * other millisecond value.
	 */
	public Long 				startTime 		= -1l;
	public Long 				endTime   		= -1l;
	public List<String> 		ipsToProbe 		= null;
	public ProbeType 			probeType 		= null;
	public Map<String,Object> 	params 			= null;
	public TaskType taskType 					= TaskType.BULK;
	public SourceType sourceType 				= SourceType.AME;
	public String   target 						= null;

	public static class ProbeSubTask implements Serializable {
		public ProbeTask parent;
		public long id = System.nanoTime()+ new Random().nextLong() + new Random(1000l).nextLong(); 
		public String   ipAddress;
		public SourceType sourceType;
		public Integer taskId;
		@SuppressWarnings("rawtypes")
		public Map params;
		public String target = null;
		@SuppressWarnings("rawtypes")
		public ProbeSubTask(String ipAddress, SourceType sourceType, Integer taskId, Map params, String target) {
			this.ipAddress = ipAddress;
			this.sourceType = sourceType;
			this.taskId = taskId;
			this.params = params;
			this.target = target;
		}
		public Integer getTaskId() {
			return taskId;
		}
		public SourceType getSourceType() { 
			return this.sourceType;
		}
		public void setParent(ProbeTask pt) {
			parent = pt;
		}
		public String toString() {
			String s = new String();
			try {
				// Reading parent.id throws NullPointerException when setParent was never called,
				// and the catch then prints the line without the parent fields.
				s = "parentId: " + parent.id + " id: "+this.id+" parentTaskId: " + parent.taskId + " taskId: "+this.taskId+" SourceType: " + this.sourceType + " Target: " + this.target + " Dst: " + this.ipAddress; 
			} catch (Exception e) {
				s = " id: " + this.id + " taskId: "+this.taskId+" SourceType: " + this.sourceType + " Target: " + this.target + " Dst: " + this.ipAddress; 
			}
			return s;
		}

		public boolean equals(Object obj){
		    if (!(obj instanceof ProbeSubTask))
		        return false;
		    ProbeSubTask other = (ProbeSubTask)obj;
		    // id, params, target and parent are ignored, so two subtasks built separately for the
		    // same task, address and source are equal. taskId, ipAddress and sourceType must be
		    // non-null here.
		    if(this.taskId.equals(other.taskId) && this.ipAddress.equals(other.ipAddress) && this.sourceType.equals(other.sourceType))
		    	return true;
		    return false;
		}
		public int hashCode(){
		    // Sums the same three fields that equals compares; if any of them is null it returns
		    // -1.
		    if(this.taskId != null && this.ipAddress != null && this.sourceType != null)
		    	return this.taskId.hashCode()+this.ipAddress.hashCode()+this.sourceType.hashCode();
		    return -1;
		}
	}
	
	public ProbeTask(Integer tid, List<String> ipsToProbe, ProbeType pt) {
		this.taskId			= tid;
		// The list is copied, so later changes to the caller's list do not affect this task; a
		// null list throws.
		this.ipsToProbe 	= new ArrayList<String>(ipsToProbe);
		this.probeType 		= pt;
	}

	public ProbeTask(Integer tid, Integer prior, Long st, Long et, List<String> ipsToProbe, ProbeType pt) {
		this.taskId			= tid;
		this.priority 		= prior;
		this.startTime 		= st;
		this.endTime 		= et;
		this.ipsToProbe 	= new ArrayList<String>(ipsToProbe);
		this.probeType 		= pt;
	}

	public ProbeTask(Integer tid, Integer prior, Long st, Long et, List<String> ipsToProbe, ProbeType pt, TaskType dbop, SourceType sourceType) {
		this.taskId			= tid;
		this.priority 		= prior;
		this.startTime 		= st;
		this.endTime 		= et;
		this.ipsToProbe 	= new ArrayList<String>(ipsToProbe);
		this.probeType 		= pt;
		this.taskType 		= dbop;
		this.sourceType 	= sourceType; 
	}

	public ProbeTask(Integer tid, Integer prior, Long st, Long et, List<String> ipsToProbe, ProbeType pt, TaskType dbop, SourceType sourceType, Map<String,Object> params) {
		this.taskId			= tid;
		this.priority 		= prior;
		this.startTime 		= st;
		this.endTime 		= et;
		this.ipsToProbe 	= new ArrayList<String>(ipsToProbe);
		this.probeType 		= pt;
		this.taskType 		= dbop;
		this.sourceType 	= sourceType; 
		this.params			= params;
	}

	public String toString() {
		return new String("taskId: "		+ taskId 		+
				"\npriority: "	+ priority 		+
				"\nstartTime: " 	+ new Date(startTime) 	+ 
				"\nendTime: " 	+ new Date(endTime) 	+ 
				"\nipsToProbe: " 	+ ipsToProbe 	+ 
				"\nProbeType: " 	+ probeType   +
				"\nTaskType: " 	+ taskType   +
				"\nSourceType: " + sourceType  +
				"\nTarget: " 	+ target  );
	}

	/**
	 * Counts addresses including repeats, so this can exceed the number of subtasks that
	 * getSubTasks returns.
	 */
	public Integer size() {
		if( ipsToProbe!=null) 
			return ipsToProbe.size();
		else return 0;
	}

	public boolean equals(Object obj){
		if(obj==null) return false;
	    if (!(obj instanceof ProbeTask))
	        return false;
	    // Compares taskId only, so tasks with different addresses but the same taskId are equal; a
	    // null taskId throws.
	    return this.taskId.equals(((ProbeTask)obj).taskId);
	}
	public int hashCode(){
	    return this.taskId.hashCode();
	}
	public void setTarget(String t) {
		target = t;
	}
	public String getTarget() {
		return target;
	}
	@SuppressWarnings("unchecked")
	public Collection<ProbeSubTask> getSubTasks() {
		// A HashSet merges duplicate addresses, so ["a","a","b"] gives two subtasks, and their
		// order is not kept. Every subtask gets the same params map reference.
		HashSet<ProbeSubTask> psts = new HashSet<ProbeSubTask>();
		for(String ip : ipsToProbe) {
			ProbeSubTask pst = new ProbeSubTask(ip,sourceType,taskId,params,target);
			// The parent link lets ProbeSubTask.toString print the parent's id and taskId.
			pst.setParent(this);
			psts.add(pst);
		}
		return psts;
	}
}
