/*
 * Tracks asynchronous and synchronous configuration listeners and fans each configuration event
 * out to them. A single lazily created instance reads the existing listeners at init and then
 * keeps both lists current through serviceChanged. addEvent wraps the event once per asynchronous
 * listener and queues the wrappers on a dispatcher thread that it starts on demand. It then hands
 * the event to a SyncEventDeliverer for the synchronous listeners. callBack lets a slow
 * asynchronous listener be dropped and the dispatcher replaced, while dispose raises the stop flag
 * that the delivery paths check.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.cm.Messages;
import com.zalnoren.mbs.impl.services.cm.util.CMAsynchDispatcher;
import com.zalnoren.mbs.impl.services.cm.util.CallbackObject;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.SynchronousConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * The service that keeps track of ConfigurationAdmin listeners and supports
 * delivery of configuration events.
 * 
 * <p>Implements CallbackObject to support the blacklisting of event handlers.
 */
public class ConfigurationEventsManager implements ServiceListener,
        CallbackObject, PrivilegedDispatcher {
    
    /** The logger instance */
    static final Logger logger = LoggerFactory
        .getLogger(ConfigurationEventsManager.class);

    /** The bundle context of this bundle */
    protected BundleContext bc;

    /** The service reference for the ResourceManager  */
    private ServiceReference<?> resmanRef;

    /** The ResourceManager instance */
    ResourceManager resman;
    
    /** The dispatcher currently in use */
    private CMAsynchDispatcher dispatcher;
    
    /** The individual lock for the dispatcher field */
    private Object dispLock = new Object();
    
    /** Lock for accesses to listeners collection */
    private Object listenersLock = new Object();

    /** The queue used for the asynchronous events */
    private Queue queue;
    
    /** Reference to the ConfigurationAdmin service */
    private ServiceReference<ConfigurationAdmin> cmRef;

    /** Tells whether the stopped was called */
    boolean stopEvents = false;

    /** Lock for listener tracking, dispatcher start and timer access */
    Object serviceLock = new Object();

    /** Asynchronous configuration listeners */
    List<ServiceReference<?>> listeners;
    /** Synchronous configuration listeners */
    List<ServiceReference<?>> syncListeners;
    
    /** Lock for accesses to sync listeners collection*/
    Object syncListenersLock = new Object();

    /** The singleton instance */
    private static ConfigurationEventsManager instance;

    /**
     * Returns the ConfigurationEventsManager instance.
     * @param params should contain the runtime bundle context
     */
    public static synchronized ConfigurationEventsManager getInstance(Object... params){
        // The first call fixes the bundle context, and params[0] must then be a BundleContext;
        // params on later calls are ignored.
        if (instance == null) {
            instance = new ConfigurationEventsManager((BundleContext)params[0]);
            instance.init();
        }
        
        return instance;
    }
    
    /**
     * Stops the configuration events manager
     */
    public static synchronized void dispose() {
        if (instance == null) {
            return;
        }
        
        // stopIt runs before the instance is cleared, so a later getInstance builds and
        // initialises a fresh manager.
        instance.stopIt();
        instance = null;
    }

    /**
     * Closed constructor
     * @param bc - the bundle context
     */
    private ConfigurationEventsManager(BundleContext bc)
    {
        this.bc = bc;
        resmanRef = bc.getServiceReference(ResourceManager.class.getName());
        // The resource manager is optional; when it is absent, resman stays null and deliveries
        // skip the bundle context switch.
        resman = resmanRef != null ? (ResourceManager) bc.getService(resmanRef) : null;

        // init the queue
        queue = new Queue(10);
    }
    
    /**
     * Aux method used to retrieve the existing Synch and Asynch listeners
     * @param synch if true, all the synchronous listeners will be inited, 
     *        otherwise only the asynchronous ones.
     */
    private void getListenerRefs(boolean synch) {
        ServiceReference<?>[] sRefs = null;
        try {
            String clazz = synch ? SynchronousConfigurationListener.class.getName() :
                                   ConfigurationListener.class.getName() ;
            
            // A null filter matches every service under the class; when none exist, the matching
            // list stays null and serviceChanged creates it on the first registration.
            sRefs = bc.getServiceReferences(clazz, null);
        } catch (InvalidSyntaxException ise) { }
        
        if (sRefs != null) {
            if (synch) {
                syncListeners = new ArrayList<ServiceReference<?>>(10);
            } else {
                listeners = new ArrayList<ServiceReference<?>>(10);
            }
            List<ServiceReference<?>> toFill = synch ? syncListeners : listeners;
            
            for (int i = 0; i < sRefs.length; i++) {
                // Duplicates are skipped, matching the contains check used for later
                // registrations.
                if (!toFill.contains(sRefs[i])) {
                    toFill.add(sRefs[i]);
                }
            }
        }
    }

    /**
     * Initializes the service
     */
    private void init() {
        try {
            // The listener is added before the existing listeners are read, both under the lock
            // serviceChanged takes, so a listener registered meanwhile is tracked all the same.
            synchronized (serviceLock) {
                // The filter expands to
                // "(|(objectClass=org.osgi.service.cm.ConfigurationListener)(objectClass=org.osgi.service.cm.SynchronousConfigurationListener))",
                // so only registrations of either listener interface reach serviceChanged.
                bc.addServiceListener(this, 
                    "(|(objectClass=" + 
                        ConfigurationListener.class.getName() + 
                    ')' +
                    "(objectClass" + '=' +
                        SynchronousConfigurationListener.class.getName() + ')'
                    + ')') ;
                getListenerRefs(false);
                getListenerRefs(true);
            }
        } catch (InvalidSyntaxException ise) { }
    }

    /**
     * Obtains a reference to the Configuration Admin service.
     * Only the first reference is kept.
     * @param cmRef the CM reference
     */
    public void acquireCMRef(ServiceReference<ConfigurationAdmin> cmRef) {
        // Only the first reference is kept; until one is set, addEvent discards every call because
        // the event needs it as its source.
        if (this.cmRef == null) {
            this.cmRef = cmRef;
        }
    }

    /**
     * Adds the new event to the the queue. Notifies the dispatcher thread and
     * wakes it up if sleeping.
     * @param type The event type of the event, or -1 to only wake the dispatcher
     * @param fPid The factoryPid (only needed for the factory event types)
     * @param pid The origin PID of the Configuration 
     */
    public void addEvent(int type, String fPid, final String pid) {

        // If should not deliver events, return immediately
        if (stopEvents || cmRef == null) {
            return;
        }

        // Type -1 builds no event; it only makes sure a dispatcher exists and wakes it.
        ConfigurationEvent event = (type != -1 ?
            new ConfigurationEvent(this.cmRef, type, fPid, pid) : null);
        
        // If the dispatcher is not created, create it immediately
        synchronized (dispLock) {
            // The dispatcher is created lazily through dispatchPrivileged with type 1 while
            // dispLock is held, so concurrent callers start only one thread.
            if (dispatcher == null) {
                try {
                    PrivilegedRunner.doPrivileged(null, this, 1, null);
                } catch (Exception e) {
                    logger.error("Unable to execute/create dispatcher!", e);
                }
            } 
            
            // store the event
            if (event == null) {
                // This path is what callBack uses to restart delivery after dropping the old
                // dispatcher.
                dispatcher.wake(); // notify the thread
                return;
            }

            if (listeners != null) {
                List<ServiceReference<?>> toProcess = null;
                
                synchronized (listenersLock) {
                    // A snapshot is iterated so registrations and removals in serviceChanged
                    // cannot change the list during the loop.
                    toProcess = new ArrayList<ServiceReference<?>>(listeners);
                }
                
                for (int i = 0; i < toProcess.size(); i++) {
                    // Each asynchronous listener gets its own wrapper, so with three listeners one
                    // event becomes three queued objects.
                    dispatcher.addProcessedObject(new ConfigurationEventWrapper(this, event, toProcess.get(i)));
                }
            }
        }
        
        // Synchronous delivery starts after dispLock is released, so a slow synchronous listener
        // does not keep other callers from queuing asynchronous events.
        if (syncListeners == null) {
            return;
        }
        
        try {
            // Type 2 makes dispatchPrivileged run a new SyncEventDeliverer for this event.
            PrivilegedRunner.doPrivileged(null, this, 2, event);
        } catch (Exception e) {
            logger.error("Unable to create new Sync Event Deliverer", e);
        }
    }
    
    /**
     * Supports creation/execution of "private" objects on behalf 
     * of the CM Bundle.
     * 
     * @param type 1 to launch the dispatcher, 2 to deliver a synchronous event
     * @param event the event (for type 2)
     */
    @Override
    public final Object dispatchPrivileged(int type, Object event, 
                                           Object extra1, Object extra2, Object extra3) {
        // Type 1 is requested only from addEvent while dispLock is held, so the dispatcher field
        // is written under that lock.
        if (type == 1) {
            dispatcher = new CMAsynchDispatcher(this, queue, bc);
            
            synchronized (serviceLock) {
                // The dispatcher shares this manager's queue and bundle context and runs on its
                // own thread named "CM Event Thread".
                new Thread(dispatcher, Messages.CM_EVENT_THREAD).start();
            }
            
        } else if (type == 2) {
            (new SyncEventDeliverer(this, (ConfigurationEvent)event)).deliverEvent();
        }
        
        // Both actions return nothing, and any other type does nothing.
        return null;
    }

    /**
     * Cleans up all references
     */
    private void stopIt() {
        // The flag is raised first, so addEvent, the wrappers and the synchronous deliverer return
        // early while the rest is torn down.
        stopEvents = true;
        
        bc.removeServiceListener(this);
        if (resmanRef != null) {
            bc.ungetService(resmanRef);
        }
        
        synchronized (dispLock) {
            if (dispatcher != null) {
                // Closed under dispLock so this cannot overlap with addEvent creating or using the
                // dispatcher.
                dispatcher.close();
            }
        } 
    }

    /**
     * Supports the tracking of configuration listeners registered to the CM
     * @param sEv the service event of a configuration listener
     */
    @Override
    public void serviceChanged(ServiceEvent sEv) {
        // get the event type
        int type = sEv.getType();
        // Property changes do not affect membership, so only registration and unregistration are
        // handled.
        if (type == ServiceEvent.MODIFIED) {
            return;
        }
        
        ServiceReference<?> sRef = sEv.getServiceReference();
        String[] oClasses = (String[])sRef.getProperty(Constants.OBJECTCLASS);
        
        synchronized (serviceLock) {
            // Every objectClass entry is checked, so a service registered under both interfaces
            // ends up in both lists.
            for (int i = 0; i < oClasses.length; i++) {
                if (oClasses[i].equals(ConfigurationListener.class.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(Messages.TRACKING_CONFIG_LISTENERS, sRef);
                    }
                    
                    switch (type) {
                    case ServiceEvent.REGISTERED: {
                        synchronized (listenersLock) {
                            // The list may still be null when init found no listeners, and the
                            // first registration creates it.
                            if (listeners == null) {
                                listeners = new ArrayList<ServiceReference<?>>(10);
                            }
                            
                            if (!listeners.contains(sRef)) {
                                listeners.add(sRef);
                            }
                        }
                    } break;
                    
                    case ServiceEvent.UNREGISTERING: {
                        synchronized (listenersLock) {
                            if (listeners != null) {
                                // Removing a reference that was never tracked leaves the list
                                // unchanged.
                                listeners.remove(sRef);
                            }
                        }
                        
                    } break;
                    }
                    
                } else if (oClasses[i].equals(SynchronousConfigurationListener.class.getName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(Messages.TRACKING_SYNC_CONFIG_LISTENERS, sRef);
                    }
                    
                    switch (type) {
                    case ServiceEvent.REGISTERED: {
                        synchronized (syncListenersLock) {
                            // Created on first registration like the asynchronous list, and a
                            // reference already present is not added twice.
                            if (syncListeners == null) {
                                syncListeners = new ArrayList<ServiceReference<?>>(10);
                            }
                            
                            if (!syncListeners.contains(sRef)) {
                                syncListeners.add(sRef);
                            }
                        }
                    } break;
                    
                    case ServiceEvent.UNREGISTERING: {
                        synchronized (syncListenersLock) {
                            if (syncListeners != null) {
                                // Later synchronous events skip the removed listener, while a
                                // delivery already in progress works from its own copy.
                                syncListeners.remove(sRef);
                            }
                        }
                        
                    } break;
                    }
                }
            }
        }
    }
    
    /**
     * Supports blacklisting of asynchronous listeners and lengthy
     * or hanging synchronous ones.
     */
    @Override
    public void callBack(Object... params) {
        synchronized (dispLock) {
            // A wrapper argument names the asynchronous listener the caller gave up on, and its
            // reference is removed so future events are not queued for it.
            if (params.length > 0 && params[0] instanceof ConfigurationEventWrapper) {
                ConfigurationEventWrapper wrapper = (ConfigurationEventWrapper) params[0];
                // Blacklist the slow listener
                synchronized (listenersLock) {
                    if (wrapper != null && wrapper.ref != null) {
                        logger.error(Messages.SYNC_EVENT_UPDATE_PID,
                                     wrapper.ref.getProperty(Constants.SERVICE_PID),
                                     wrapper.ref);
                        
                        // try to remove it
                        if (listeners != null) {
                            logger.error(MarkerFactory.getMarker("fault"), Messages.COULD_NOT_NOTIFY_SYNC_LISTENER,
                                         wrapper.ref);
                            listeners.remove(wrapper.ref);
                        }
                    }
                }
            }
            // The current dispatcher is abandoned, and the next addEvent creates a new one.
            dispatcher = null;
        } 
            
        // A single Boolean.FALSE argument only clears the dispatcher, which was done above under
        // dispLock. Any other arguments, a wrapper included, start a replacement at once through
        // addEvent(-1, ...), unless the manager is stopped or has no CM reference. Example:
        // callBack(wrapper) removes the listener and starts a new "CM Event Thread", while
        // callBack(Boolean.FALSE) leaves no dispatcher until the next event arrives.
        if (params.length != 1 || params[0] != Boolean.FALSE) {
            addEvent(-1, null, null);
        }
    }
}
