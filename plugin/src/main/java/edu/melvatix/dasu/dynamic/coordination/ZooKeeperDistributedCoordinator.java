package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

public class ZooKeeperDistributedCoordinator extends DistributedCoordinator{
	/* A private variable that tells us if the coordinator is active*/
	private Boolean isActive = false;

	/* An object that can be waited for, or  notified*/
	public Object halt = new Object();
	private boolean terminate = false;
	long schedulerInterval = 10; 
	
	public ZooKeeperDistributedCoordinator(SourceType engineId, String namePrefix) {
		/* Creates the coordinator with rateLimit of 2.0/s. This value does not have any effect in this type of coordinator.*/
		super(engineId, namePrefix, 2.0f);
		this.isActive = true;
	}
	
	public void run(){
		while(isActive){			
			
			/* Now we wait until schedulerInterval has passed, or we are signaled to terminate*/
			synchronized (this.halt) {
				try {
					// schedulerInterval is in seconds; the default 10 gives a 10000 ms wait.
					this.halt.wait(this.schedulerInterval*1000);
				} catch (InterruptedException e) {
					
				}
			}
			if(this.terminate)
				return;
		}
	}

	@Override
	public boolean schedulable(ProbeTask.ProbeSubTask pst) {
		// Every subtask is accepted, so no rate or count limit is applied here.
		return true;
	}


	@Override
	public void stopCoordinator() {
		this.isActive = false;
		/*Stops the coordinator thread*/
		synchronized (this.halt) {
			// Set under the halt lock before notify, so the woken run loop returns at once instead
			// of waiting out the interval.
			this.terminate = true;
			this.halt.notify();
		}		
	}
}
