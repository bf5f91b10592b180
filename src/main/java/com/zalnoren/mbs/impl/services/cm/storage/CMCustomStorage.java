/*
 * Persists configurations through a PersistenceManager, one dictionary per PID holding the PID,
 * state, location, caller location, factory PID and a nested property dictionary.
 * ensureStorageInit runs once: one thread loads every stored dictionary and passes it to
 * ConfigurationAdminImpl.createLoadedConfiguration while others block on the lock. Configurations
 * reported as unbound are rewritten without a location. The store methods read-modify-write the
 * stored dictionary under the same lock, with a bit mask choosing which fields change.
 */
package com.zalnoren.mbs.impl.services.cm.storage;

import com.zalnoren.mbs.impl.services.cm.CMUtil;
import com.zalnoren.mbs.impl.services.cm.ConfigurationAdminImpl;
import com.zalnoren.mbs.impl.services.cm.util.ConfigurationStorage;
import com.zalnoren.mbs.services.cm.spi.PersistenceManager;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;

/**
 * Stores the configuration data through a {@link PersistenceManager}.
 */
public class CMCustomStorage implements ConfigurationStorage {

	private final PersistenceManager pManager;
	private final BenchmarkUtil benchmark;
	/**
	 * Guards all PersistenceManager access and the init flags; waiters on the init wait on this
	 * monitor.
	 */
	private final Object lock = new Object();


	// === Constants ===========================================================

	/** Property representing the service PID. */
	private final static String PR_PID = "pid";
	/** Property representing the factory PID. */
	private final static String PR_FPID = "fpid";
	/** Property representing the configuration properties. */
	private final static String PR_PROPS = "props";
	/** Property representing the configuration bundle location. */
	private final static String PR_LOC = "loc";
	/** Property representing the configuration state. */
	private final static String PR_STATE = "state";
	private final static String PR_CALLER = "caller";
	private final static String DICT_ID_NAME = "NEXT_ID";
	private final static String NEXT_ID = "next_id";
	/**
	 * Prefix of generated PIDs, followed by the counter value.
	 */
	private final static String GEN_PID = "CM_GENERATED_PID_";
	// =========================================================================

	private long idCounter = 0;

	private boolean inited = false;

	public CMCustomStorage(PersistenceManager pManager, BenchmarkUtil benchmark) {
		this.pManager = pManager;
		this.benchmark = benchmark;
	}

	/**
	 * Counts threads parked in ensureStorageInit, so the loading thread calls notifyAll only when
	 * someone waits.
	 */
	private int waiting = 0;
	private volatile boolean loading = false;

	/**
	 * Loads all stored configurations to initialize an initial set of
	 * ConfigurationImpl instances.
	 */
	public void ensureStorageInit() throws IOException {
		Object pid = null;
		Dictionary<String, Object> current = null;
		Object location = null;
		Object fPid = null;
		Object state = null;
		Object callerLocation = null; 
		ExternalizableDictionary ext = null; 
		Enumeration<Dictionary<String, Object>> configs = null;
		synchronized (lock) {
			if (inited) {
				// already inited
				return;
			} else if (loading) {
				// wait for init
				while (!inited) {
					waiting++;
					try {
						// Times out after ten seconds and rechecks inited, so a missed notify only
						// delays a waiter.
						lock.wait(10000);
					} catch (Throwable t) { /* ignore */ }
					waiting--;
				}
				return;
			} else {
				// not loading => load
				loading = true;
			}
		}
		
		boolean unbound;
		benchmark.begin("ensureStorageInit");
		try {
			configs = pManager.getDictionaries();
			// PersistenceManager access happens under the lock, but createLoadedConfiguration runs
			// outside it to avoid holding the storage lock during that call.
			while (configs != null && configs.hasMoreElements()) {
				synchronized (lock) {
					current = configs.nextElement();
					pid = current.get(PR_PID);
					// Records with a non-String pid or non-Number state, or a location, caller location,
					// factory PID or props of the wrong type are silently skipped; a missing one is null.
					if (pid instanceof String == false) {
						continue;
					}
					
					location = current.get(PR_LOC);
					if (location != null && location instanceof String == false) {
						continue;
					}
					
					fPid = current.get(PR_FPID);
					if (fPid != null && fPid instanceof String == false) {
						continue;
					}
					
					state = current.get(PR_STATE);
					if (state instanceof Number == false) {
						continue;
					}
					
					callerLocation = current.get(PR_CALLER);
					if (callerLocation != null && callerLocation instanceof String == false) {
						continue;
					}
					
					Object props = current.get(PR_PROPS);
					if (props != null && props instanceof Dictionary<?, ?> == false) {
						continue;
					}
					
					ext = null;
					if (props != null) {
						// Copies the stored dictionary entry by entry into an
						// ExternalizableDictionary, the form createLoadedConfiguration takes; a
						// missing props entry stays null.
						ext = new ExternalizableDictionary(((Dictionary<?, ?>)props).size());
						Enumeration<?> en = ((Dictionary<?, ?>)props).keys();
						while (en != null && en.hasMoreElements()) {
							Object key = en.nextElement();
							ext.put(key, ((Dictionary<?, ?>)props).get(key));
						}
					}
				}
				
				unbound = ConfigurationAdminImpl.createLoadedConfiguration((String)fPid, (String)pid, (String)location, ((Number)state).intValue(), (String)callerLocation, ext);
				
				// store the configuration again without location and with the unbound state (4)
				if (unbound) {
					synchronized (lock) {
						current.remove(PR_LOC);
						current.put(PR_STATE, 4);
						pManager.store((String)pid, current);
					}
				}				
			}
		} finally {
			synchronized (lock) {
				// Set in finally so that even a failed load releases waiters, which then return as
				// if init had succeeded.
				inited = true;
				loading = false;
				if(waiting>0) {
					lock.notifyAll();
				}
			}
			benchmark.end("ensureStorageInit");
		}
	}

	/**
	 * Deletes the persisted configuration.
	 */
	public void deleteConfiguration(Configuration config)
			throws IOException {
		synchronized (lock) {
			pManager.delete(CMUtil.getPid(config));
		}
	}

	/**
	 * Builds the PID from the counter, for example "CM_GENERATED_PID_0" first, and records it
	 * under NEXT_ID in its own stored dictionary; the counter goes on after the recorded PID, so
	 * a restart does not hand out the same PIDs again.
	 */
	public String generateNextPID() throws IOException {
		String generated;
		synchronized (lock) {
			Dictionary<String, Object> propsID;
			if (pManager.exists(DICT_ID_NAME)) {
				propsID = pManager.load(DICT_ID_NAME);
				idCounter = Long.parseLong(((String) propsID.get(NEXT_ID)).substring(GEN_PID.length())) + 1;
			} else {
				propsID = new Hashtable<String, Object>(1);
			}
			generated = GEN_PID + (idCounter++);
			propsID.put(NEXT_ID, generated);
			pManager.store(DICT_ID_NAME, propsID);
		}
		return generated;
	}

	/**
	 * Stores the configuration.
	 */
	public void storeConfiguration(Configuration config)
			throws IOException {
		String pid = CMUtil.getPid(config);
		// remove the old entry so that the full store overwrites it
		synchronized (lock) {
			// After the delete, the mask-7 store finds no existing entry and writes a fresh
			// dictionary, so fields left over from the old record are dropped.
			pManager.delete(pid);
		}
		storeConfiguration(config, (byte) 7);
	}

	/**
	 * Perform partial or full update of the configuration in the PersistenceManager.
	 * Mask bits: 1 - state, 2 - location, 4 - properties; 7 also stores caller location and factory PID.
	 */
	public void storeConfiguration(Configuration config, byte mask) throws IOException {
		// Example: mask 3 rewrites only state and location and leaves the stored props untouched;
		// mask 4 replaces only the props.
		String pid = CMUtil.getPid(config);
		synchronized (lock) {
			Dictionary<String, Object> props;
			// Loading the existing dictionary is what makes a partial mask keep the fields it does
			// not name.
			if (pManager.exists(pid)) {
				props = pManager.load(pid);
			} else {
				props = new Hashtable<String, Object>(5);
			}
			props.put(PR_PID, pid);
			if ((mask & 1) > 0) {
				props.put(PR_STATE, CMUtil.getState(config));
			}
			if ((mask & 2) > 0) {
				String loc = CMUtil.getLocation(config);
				if (loc != null) {
					props.put(PR_LOC, loc);
				} else {
					props.remove(PR_LOC);
				}
			}
			// Caller location and factory PID are written only for a full store, and a null value
			// leaves any earlier entry in place.
			if (mask == 7) {
				String loc = CMUtil.getCallerLocation(config); 
				if (loc != null) {
					props.put(PR_CALLER, loc);
				}
				String fPid = CMUtil.getFPid(config);
				if (fPid != null) {
					props.put(PR_FPID, fPid);
				}
			}
			if ((mask & 4) > 0) {
				ExternalizableDictionary ext = CMUtil.getProperties(config);
				if (ext != null) {
					// Converts back to a plain Hashtable with String keys; a non-String key would
					// make this cast throw.
					Dictionary<String, Object> dict = new Hashtable<String, Object>(ext.size());
					Enumeration<?> en = ext.keys();
					while (en != null && en.hasMoreElements()) {
						String key = (String) en.nextElement();
						dict.put(key, ext.get(key));
					}
					props.put(PR_PROPS, dict);
				} else {
					props.remove(PR_PROPS);
				}
			}
			pManager.store(pid, props);
		}
	}

	public void close() {
	}
	
}
