package edu.melvatix.pathload;

public class PathloadManager implements Runnable {
	
	private static boolean isActive = true;
	/**
	 * Holds the most recently constructed instance; stop() clears it, so getInstance() can then
	 * return null.
	 */
	private static PathloadManager self = null;
	private boolean DEBUG = true;
	int sleepInterval = 30; //number of minutes to sleep between tests
	
	static PathloadReceiver pathloadReceiver;
	static PathloadSender pathloadSender;
	
	public boolean pathloadFinished = false;
	
	public PathloadManager(){
		self = this;
	}
	
	public static PathloadManager getInstance(){
		return self;
	}
	
	public void run(){
		
		try{
			// The first test starts 10 seconds after run begins.
			Thread.sleep(10 * 1000); //initial delay before the first test
		}catch(InterruptedException e){e.printStackTrace();}
		
		while(isActive){			

			startPathloadSender();
			
			try {
				if(this.DEBUG){
					System.out.println("PathloadManager: sleeping for " + sleepInterval + " minutes...");
				}
				
				// 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms between tests.
				Thread.sleep(sleepInterval * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
		}
		
	}
	
	/* Starts an estimation as a receiver */
	protected void startPathloadReceiver(String sender){
		
		// A Thread that has already ended cannot be started again, so an ended one is replaced.
		if (pathloadReceiver == null || pathloadReceiver.getState() == Thread.State.TERMINATED)
			pathloadReceiver = PathloadReceiver.getInstance(sender);
		if (!pathloadReceiver.isAlive())
			pathloadReceiver.start();
	}

	/* Starts an estimation as a sender. */
	protected void startPathloadSender(){
		
		pathloadSender = PathloadSender.getInstance(); 
		
		if(!pathloadSender.isAlive())
			pathloadSender.start();
	}

	public static void stop(){
		// The loop in run checks this flag only after its current sleep ends.
		isActive = false;
		
		if (pathloadReceiver != null)
			pathloadReceiver.setActive(false);
		if (pathloadSender != null)
			pathloadSender.setActive(false);
		
		self = null;
	}
}
