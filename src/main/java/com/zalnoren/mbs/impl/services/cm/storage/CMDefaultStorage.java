/*
 * Keeps configurations in a database obtained from a tracked DBManager service. Each configuration
 * is a node under root, named by its PID, with child nodes for location, state, caller, factory
 * PID and properties. The constructor opens the tracker; addingService opens the config database
 * for the first manager seen and restores the PID counter, and removedService saves and drops it
 * when that manager goes, after which every operation throws IOException. ensureStorageInit loads
 * all nodes once, and the store and delete methods require the database and run under one lock.
 */
package com.zalnoren.mbs.impl.services.cm.storage;

import com.zalnoren.mbs.impl.services.cm.CMUtil;
import com.zalnoren.mbs.impl.services.cm.ConfigurationAdminImpl;
import com.zalnoren.mbs.impl.services.cm.Messages;
import com.zalnoren.mbs.impl.services.cm.util.ConfigurationStorage;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMDefaultStorage implements ConfigurationStorage,
	ServiceTrackerCustomizer<DBManager, DBManager> {
	
	private final static Logger logger = LoggerFactory.getLogger(CMDefaultStorage.class);
	
    private final BundleContext bc;
    private final BenchmarkUtil benchmark;
    private final Object lock = new Object();
    /**
     * When true, the database file is placed in this bundle's data area instead of the manager's
     * default place.
     */
    private final boolean storeDBinDataRootDir;
    /**
     * When true, each change calls db.save immediately.
     */
    private final boolean flushDB;
    /**
	 * Will be registered on initialization in order to get DataBase.
	 */
	private ServiceTracker<DBManager, DBManager> dbTracker;

	private DB db;

	/** The reference of the manager that supplied db. */
	private ServiceReference<DBManager> dbRef;
	
	private volatile boolean inited = false;
	
    // === Constants ===========================================================

    /** The database name. */
    private final static String  DB_NAME      = "config";

    /** Configurations node root (database root). */
    private final static String  NODE_ROOT    = "root";

    // === Constants for the DB nodes === 
    /** The configuration location. */
    private final static String  NODE_LOC     = "loc";

    /** The configuration state. */
    private final static String  NODE_STATE   = "state";
    
    private final static String  NODE_CALLER   = "caller";
    private final static String  NODE_FPID   = "fpid";
    
    /** The properties of the configuration. */
    private final static String  NODE_PROPS   = "props";    
    /**
     * One-element node path that holds the next generated-PID number.
     */
    private final static String[] CM_NEXT_ID = { "CM_NEXT_ID" };
    
    private final static String GEN_PID = "CM_GENERATED_PID_";
    /**
     * Shared path buffers reused on every call; element 1 is set to the PID and element 2 to the
     * child node, so they may only be changed while holding the lock.
     */
    private String[] target = { NODE_ROOT, null, null };
    /** Target array for 'root' node. */

    private String[] tPid = { NODE_ROOT, null };
      
    private long nextId = 0;

    public CMDefaultStorage(BundleContext bc, BenchmarkUtil benchmark) {
        this.bc = bc;
        this.benchmark = benchmark;
        this.storeDBinDataRootDir = PropertyUtils.getBoolean(bc, "mbs.config.storeDBinDataRootDir");
        this.flushDB = PropertyUtils.getBoolean(bc, "mbs.config.flushDB");
        this.dbTracker = new ServiceTracker<DBManager, DBManager>(bc, DBManager.class, this);
        this.dbTracker.open();
	}

    /**
     * Closes ServiceTracker
     */
    public void close() {
    	if(dbTracker!=null) {
    		dbTracker.close();
    		dbTracker = null;
    	}
    }
    
    /**
     * Walks the children of the root node; each child's name is the PID. DB reads hold the lock
     * only per node, and createLoadedConfiguration is called outside it.
     */
    private void loadDBConfigurations() throws IOException {
    	DBNode root = null;
    	DBNode cr = null;
   		synchronized(lock) {
    		root = db.getNode(new String[] { NODE_ROOT });
			// No root node means nothing was ever stored, so init finishes with no configurations.
			if (root == null || !root.isValid()) {
				return;
			}
			cr = root.firstChild();
    	}
    	boolean unbound;
    	boolean valid;
    	String fPid = null;
    	String location = null;
    	String callerLocation = null;
    	DBNode child;
    	int state = -1;
    	ExternalizableDictionary props = null;
    	while (cr != null) {
    		unbound = false;
    		valid = false;
    		fPid = null;
    		location = null; 
    		callerLocation = null;
    		state = -1;
    		props = null;
    		synchronized(lock) {
    			if (cr.isValid()) {
    				valid = true;
	    			child = cr.find(NODE_LOC);
	    			// A child is used only if its type code matches the one storeConfiguration
	    			// writes; otherwise the field stays null, and a missing or mistyped state
	    			// becomes 0.
	    			location = child != null && child.getType() == DB.TYPE_STRING ? (String)child.getValue() : null;
	    			child = cr.find(NODE_FPID);
	    			fPid = child != null && child.getType() == DB.TYPE_STRING ? (String)child.getValue() : null;
	    			child = cr.find(NODE_STATE);
	    			state = child != null && child.getType() == DB.TYPE_INT ? child.getIntValue() : 0;
	    			child = cr.find(NODE_CALLER);
	    			callerLocation = child != null && child.getType() == DB.TYPE_STRING ? (String)child.getValue() : null;
	    			
	    			props = new ExternalizableDictionary();
	    			// The dictionary is prepared before reading so the stored properties
	    			// deserialize with this bundle's class loader.
	    			props.setIgnoreNotInitializedEnums(true);
	        		props.setClassLoader(getClass().getClassLoader());
	    			child = cr.find(NODE_PROPS);
	    			if (child == null || child.getType() != DB.TYPE_EXTERNALIZABLE) {
	    				props = null;
	    			} else {
	    				child.getValue(props);
	    			}
	    		}
    		}
			if (valid) {
    			unbound = ConfigurationAdminImpl.createLoadedConfiguration(fPid, cr.getName(), location, state, callerLocation, props);
    			
				// drop the stored location and store the unbound state (4)
				if (unbound) {
					synchronized (lock) {
						child = cr.find(NODE_LOC);
						if (child != null) {
							child.delete();
						}
						// Reuses the shared target path to overwrite the state node of this PID.
						target[1] = cr.getName();
						target[2] = NODE_STATE;
						db.setValue(target, 4);
					}
				}
    		}
			
			synchronized(lock) {
				// Advances under the lock; a node deleted meanwhile is skipped by the isValid
				// check on the next pass.
				cr = cr.next();
    		}
		}
    }
    
    private int waiting = 0;
	private volatile boolean loading = false;
    /**
     * Loads the stored configurations once.
     * @throws IOException if the database is unavailable
     * @see ConfigurationStorage.
     */
    public void ensureStorageInit() throws IOException {
    	synchronized(lock) {
			if (inited) {
				// already loaded
				return;
			} else if (db == null) {
				// Initialization cannot start before a DBManager has supplied the database.
				throw new IOException(Messages.DB_UNAVAILABLE);
			} else if (loading) {
				// wait for init
				while (!inited && loading) {
					waiting++;
					try {
						lock.wait(10000);
					} catch (Throwable t) {/* ignore */}
					waiting--;
				}
				return;
			}
			// not loading => load
			loading = true;
    	}
    	try {
	    	benchmark.begin("ensureStorageInit");
	    	loadDBConfigurations();
    	} finally {
    		synchronized(lock) {
    			// Marked inited even if loading threw, so later calls do not retry the load.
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
     * @throws IOException if the database is unavailable
     * @see ConfigurationStorage.
     */
    public void deleteConfiguration(Configuration config) throws IOException {
    	// Makes sure stored configurations are loaded before anything is removed.
    	ensureStorageInit();
    	synchronized(lock) {
	    	if (db == null) {
	    		throw new IOException(Messages.DB_UNAVAILABLE);
	    	}
        	tPid[1] = CMUtil.getPid(config);
            db.delete(tPid);
            if (flushDB) {
                db.save();
            }
    	}
    }

    /**
     * Creates the next PID.
     * @throws IOException if the database is unavailable
     * @see ConfigurationStorage.
     */
    public String generateNextPID() throws IOException {
    	String pid;
    	synchronized (lock) {
    		if (db == null) {
    			throw new IOException(Messages.DB_UNAVAILABLE);
    		}
    		// Returns the current number and persists the incremented one: with nextId 5 the PID
    		// is "CM_GENERATED_PID_5" and 6 is stored.
    		pid = GEN_PID + nextId;
    		db.setValue(CM_NEXT_ID, ++nextId);
    		if (flushDB) {
    			db.save();
    		}
    	}
        return pid;
    }


    /**
     * Stores the configuration.
     * @throws IOException if the database is unavailable
     * @see ConfigurationStorage.
     */
    public void storeConfiguration(Configuration config) throws IOException {
    	storeConfiguration(config, (byte) 7);
    }

	/**
     * (Add or) update information about configuration.
     * Mask bits: 1 - state, 2 - location, 4 - properties; 7 also stores caller location and factory PID.
     * @throws IOException if the database is unavailable
	 */
	public void storeConfiguration(Configuration config, byte mask) throws IOException {
		ensureStorageInit();
    	synchronized(lock) {
	    	if(db==null) {
	        	throw new IOException(Messages.DB_UNAVAILABLE);
	        }
	        // Each masked field writes one child node under root/pid; mask 7 writes all of them
	        // plus caller and factory PID.
	        target[1] = CMUtil.getPid(config);
	        if ((mask & 1) > 0) {
		        target[2] = NODE_STATE;
		        db.setValue(target, CMUtil.getState(config));
	        }
	        if ((mask & 2) > 0) {
		        target[2] = NODE_LOC;
		        String loc = CMUtil.getLocation(config);
		        if(loc != null) {
		        	db.setValue(target, loc, DB.TYPE_STRING);
		        } else {
		        	// A null location or property set deletes the node, so a later load reads it
		        	// as absent.
		        	db.delete(target);
		        }
	        }
	        
	        if (mask == 7) {
	        	// create
	        	target[2] = NODE_CALLER;
	        	String loc = CMUtil.getCallerLocation(config);
	        	// A null caller location or factory PID leaves the old node, if any, in place.
	        	if (loc != null) {
	        		db.setValue(target, loc, DB.TYPE_STRING);
	        	}
	        	target[2] = NODE_FPID;
	        	String fPid = CMUtil.getFPid(config);
	        	if (fPid != null) {
	        		db.setValue(target, fPid, DB.TYPE_STRING);
	        	}

	        }

	        if ((mask & 4) > 0) {
	        	target[2] = NODE_PROPS;
		        Externalizable ext = CMUtil.getProperties(config);
		        if (ext != null) {
		        	db.setValue(target, ext, DB.TYPE_EXTERNALIZABLE);
		        } else {
		        	db.delete(target);
		        }
        	}
	        
            // flush
    		if (flushDB) {
            	db.save(); 	
            }
    	}
    }

	@Override
	public final void modifiedService(ServiceReference<DBManager> ref, DBManager dbMan) {
		// ignore
	}

	@Override
	public final DBManager addingService(ServiceReference<DBManager> ref) {
		DBManager dbMan = bc.getService(ref);
		synchronized(lock) {
			// Only the first manager that arrives supplies the database; later ones are tracked
			// but unused while db is set.
			if (db == null && dbMan != null) {
				try {
					db = storeDBinDataRootDir ? dbMan.getCustomDB(DB_NAME,
							bc.getDataFile(DB_NAME)) : dbMan
							.getCustomDB(DB_NAME);
					dbRef = ref;
					// Restores the counter so generated PIDs continue from the last stored value
					// instead of restarting at 0.
					Object val = db.getValue(CM_NEXT_ID);
					if (val instanceof Number) {
						this.nextId = ((Number) val).longValue();
					}
				} catch (IOException ioe) {
					logger.error(Messages.COULD_NOT_GET_CUSTOM_DB,
							DB_NAME, ioe);
				}
			}
		}
		return dbMan;
	}

	@Override
	public final void removedService(ServiceReference<DBManager> ref, DBManager dbMan) {
		synchronized (lock) {
			// Only the manager that supplied the database saves and drops it; saving first writes
			// unflushed changes when flushDB is off.
			if (db != null && ref.equals(dbRef)) {
				// perform full save
				db.save();
				db = null;
				dbRef = null;
			}
			if (dbMan != null) {
				try {
					dbMan.ungetCustomDB(DB_NAME);
				} catch (IOException ioe) {
					logger.warn(Messages.ERROR_UNGET_DB, DB_NAME, ioe);
				}
			}
		}
		// Releases the service reference taken in addingService.
		bc.ungetService(ref);
	}

}
