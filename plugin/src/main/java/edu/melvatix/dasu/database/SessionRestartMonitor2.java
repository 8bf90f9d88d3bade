/*
 * Manages per-session tables that map names to database ids, kept in the persistent data manager
 * under each session's start time. The constructor registers a new session with five empty named
 * maps, then loads the oldest stored session, which may be an earlier one rather than the new one.
 * Loading a session repoints the five name maps at that session's stored maps and empties the five
 * id tables the caller passed in. swapToNextSessionAndRemoveCurrent lets a caller walk sessions
 * oldest first, deleting each one after moving past it.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.DasuManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

public class SessionRestartMonitor2
{

	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Start time of the session whose maps are loaded; 0 until a swap succeeds.
	 */
	private Long loadedSessionStartTime = 0L;
	/**
	 * Start time of the session created by the constructor; nothing changes it afterwards.
	 */
	private Long currentSessionStartTime = 0L;

	/**
	 * The name maps are reassigned on each swap, so the references the caller passed in stop being
	 * used here, while the id tables are shared and cleared in place.
	 */
	Hashtable<String, Integer> peerMap;
	Hashtable<Integer, Integer> peerIds;
	
	Hashtable<String, Integer> peerClientMap;
	Hashtable<Integer, Integer> peerClientIds;

	Hashtable<String, Integer> routerMap;
	Hashtable<Integer, Integer> routerIds;

	Hashtable<String, Integer> urlMap;
	Hashtable<Integer, Integer> urlIds;

	Hashtable<String, Integer> dnsMap;
	Hashtable<Integer, Integer> dnsIds;

	public SessionRestartMonitor2(long currentTime, Hashtable<String, Integer> peerMap, Hashtable<Integer, Integer> peerIds, Hashtable<String, Integer> peerClientMap, Hashtable<Integer, Integer> peerClientIds, Hashtable<String, Integer> routerMap,
			Hashtable<Integer, Integer> routerIds, Hashtable<String, Integer> urlMap, Hashtable<Integer, Integer> urlIds, Hashtable<String, Integer> dnsMap, Hashtable<Integer, Integer> dnsIds)
	{
		LOGGER.info("REPORTER: starting session: " + new Date(currentTime));
		currentSessionStartTime = currentTime;
		
		// The key is currentTime; if a session with that start time already exists, its maps are
		// replaced by empty ones.
		DasuManager.getPersistentDataManager().getDbIdMaps().put(currentTime, new Hashtable<String, Hashtable<String, Integer>>());
		DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("peerMap", new Hashtable<String, Integer>());
		DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("routerMap", new Hashtable<String, Integer>());
		DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("dnsMap", new Hashtable<String, Integer>());
		DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("peerClientMap", new Hashtable<String, Integer>());
		DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("urlMap", new Hashtable<String, Integer>());
		this.peerMap = peerMap;
		this.peerIds = peerIds;
		this.peerClientMap = peerClientMap;
		this.peerClientIds = peerClientIds;
		this.routerMap = routerMap;
		this.routerIds = routerIds;
		this.urlMap = urlMap;
		this.urlIds = urlIds;
		this.dnsMap = dnsMap;
		this.dnsIds = dnsIds;
		// Loads the oldest session: with stored sessions 100 and 200 and a new one at 300, session
		// 100 is loaded first.
		swapDbIdsToSession(getSessionTimes().get(0));
	}

	public Long getLoadedSessionStartTime()
	{
		return loadedSessionStartTime;
	}

	public Long getCurrentSessionStartTime()
	{
		return currentSessionStartTime;
	}

	public List<Long> getSessionTimes()
	{
		// A fresh ascending copy of the keys, so callers can reorder it without touching the
		// stored map.
		List<Long> ret = new ArrayList<Long>();
		ret.addAll(DasuManager.getPersistentDataManager().getDbIdMaps().keySet());
		Collections.sort(ret);
		return ret;
	}

	private void removeSession(long sessionTime)
	{
		// The loaded session is never removed, so its maps cannot vanish while in use.
		if (DasuManager.getPersistentDataManager().getDbIdMaps().containsKey(sessionTime) && (sessionTime != loadedSessionStartTime))
		{
			DasuManager.getPersistentDataManager().getDbIdMaps().remove(sessionTime);
		}
		else
		{
			LOGGER.warning("REPORTER: failed! sessionTime does not exist or is the current active session: " + new Date(sessionTime));
		}
	}

	public synchronized Long swapDbIdsToSessionStartTimeBefore(long thisTime)
	{
		// Scans in descending order, so this loads the latest session at or before thisTime.
		List<Long> sessionTimes = getSessionTimes();
		// With sessions [100, 200, 300] and thisTime 250, the reversed scan hits 200 first and
		// loads it; thisTime 50 matches nothing and gives -1.
		Collections.reverse(sessionTimes);
		for (long session : sessionTimes)
		{
			if (session <= thisTime)
			{
				swapDbIdsToSession(session);
				return session;
			}
		}
		LOGGER.warning("REPORTER: could not find session with start time previous to: " + new Date(thisTime));
		return -1L;
	}

	public synchronized Long swapToNextSessionAndRemoveCurrent()
	{
		List<Long> sessionTimes = getSessionTimes();
		// Rejects a loaded time earlier than the oldest stored one, such as the initial 0; with
		// sessions [100, 200, 300], loaded 100 and current 300, it loads 200, deletes 100 and
		// returns 200.
		if (loadedSessionStartTime < sessionTimes.get(0))
		{
			LOGGER.warning("REPORTER: current session must be the firs session to allow this");
			return -1L;
		}
		else if (loadedSessionStartTime.equals(currentSessionStartTime))
		{
			LOGGER.warning("REPORTER: current session is the currentSession");
			return -1L;
		}
		else if (sessionTimes.size() == 1)
		{
			LOGGER.warning("REPORTER: current session is the only one!");
			return -1L;
		}
		else
		{
			Long loadedSession = loadedSessionStartTime;
			Long newSession = sessionTimes.get(1);
			// Swapping before removing matters: removeSession refuses the loaded session, so the
			// old one must stop being loaded first.
			swapDbIdsToSession(newSession);
			removeSession(loadedSession);
			return newSession;
		}
	}

	private void swapDbIdsToSession(long sessionTime)
	{
		LOGGER.info("REPORTER: swapping session: " + new Date(sessionTime));
		if (DasuManager.getPersistentDataManager().getDbIdMaps().containsKey(sessionTime))
		{
			peerMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("peerMap");
			routerMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("routerMap");
			dnsMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("dnsMap");
			peerClientMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("peerClientMap");
			urlMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("urlMap");
			// The id tables are emptied so no entry from the previously loaded session carries
			// into the new one.
			peerIds.clear();
			routerIds.clear();
			urlIds.clear();
			peerClientIds.clear();
			dnsIds.clear();
			loadedSessionStartTime = sessionTime;
		}
		else
		{
			// An unknown time leaves the loaded maps, id tables and loadedSessionStartTime as they
			// were.
			LOGGER.info("REPORTER: could not swap session, sessionTime does not exist: " + new Date(sessionTime));
		}
	}
}
