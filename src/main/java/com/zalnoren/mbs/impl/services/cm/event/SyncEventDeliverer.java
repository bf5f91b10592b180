/*
 * Delivers one configuration event to each synchronous listener in turn, on the thread that calls
 * deliverEvent, while an optional timer watches each call. Before a call, the deliverer registers
 * itself with the timer under an id taken from count and records the current listener. After the
 * call it cancels the watch, clears the record and moves to a fresh id. If the timer fires while
 * the id still matches and a listener is recorded, timer removes that reference from the manager's
 * synchronous list so later events skip it.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.impl.services.cm.Messages;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.MarkerFactory;

/**
 * Utility class for delivering the synchronous events
 * 
 * <p>Implements TimerListener to support the blacklisting of event handlers.
 */
class SyncEventDeliverer implements TimerListener {
    
    /** The owner */
    private final ConfigurationEventsManager evManager;
    
    /** The event to be delivered */
    private final ConfigurationEvent event;
    
    /** The BenchmarkUtil facility */
    private final BenchmarkUtil benchmark;
    
    /** Counter identifying the current listener notification for the timer */
    private int count = 0;
    
    /** Currently processed PID */
    private String currentPid;
    
    /** The currently processed listener. Used for blacklisting */
    private ConfigurationListener currentListener;
    
    /** The currently processed reference. Used for blacklisting */
    private ServiceReference<?> currentRef;

    /**
     * Constructor
     * @param manager the owning configuration events manager
     * @param event the event
     */
    public SyncEventDeliverer(ConfigurationEventsManager manager, ConfigurationEvent event) {
        evManager = manager;
        this.event = event;
        benchmark = CMActivator.benchmark;
    }

    /**
     * Delivers the synchronous event to the synchronous listeners
     */
    void deliverEvent() {
        // If should not deliver events, return immediately
         if (evManager.stopEvents) {
            return;
        }
        
        int currentEvent;
        synchronized (evManager.syncListenersLock) {
            // count starts at 0 for each deliverer, so the first watched call gets id 1. With a
            // timer and three listeners that return in time, the calls are watched under ids 1, 2
            // and 3; without a timer no listener is recorded and the id stays 1.
            currentEvent = ++count;
        }
        
        // Works on a copy, so removals by serviceChanged or by timer do not change this pass.
        List<ServiceReference<?>> list = new ArrayList<ServiceReference<?>>(evManager.syncListeners);
        
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        
        for (int i = 0;; i++) {
            ServiceReference<?> ref;
            synchronized (list) {
                if (list.size() <= i) {
                    break;
                }
                ref = list.get(i);
            }
            if (ref == null) {
                continue;
            }
            ConfigurationListener listener = (ConfigurationListener) evManager.bc.getService(ref);
            // An unavailable service is skipped without touching the timer.
            if (listener == null) {
                continue;
            }
            
            Timer timer = null; 
            synchronized (evManager.serviceLock) {
                timer = CMActivator.getTimer();
                
                // If there is a timer, watch the listener for a timeout
                if (timer != null) {
                     // The timer calls back with currentEvent after CMActivator.timeout; the
                     // listener is recorded right after so that timer can tell whether the call is
                     // still running.
                     timer.addNotifyListener(this, 5, Timer.ONE_SHOT, CMActivator.timeout, currentEvent);
                     
                     synchronized (evManager.syncListenersLock) {
                         currentRef = ref;
                         currentPid = event.getPid();
                         currentListener = listener;
                     }
                }
            }            
            
            boolean rm_switch = false;
            if (evManager.resman != null) {
                // Runs the listener in its own bundle's resource context, which the finally block
                // switches back to the CM bundle's.
                evManager.resman.switchToBundleContext(ref.getBundle());
                rm_switch = true;
            }
            try {
                benchmark.begin("syncConfigurationEvent");
                if (ConfigurationEventsManager.logger.isDebugEnabled()) {
                    ConfigurationEventsManager.logger.debug(Messages.CONFIG_LISTENER_CALLBACK,
                                                            listener, event);
                }
                // A throwing listener is logged and the loop goes on, so one failure does not stop
                // delivery to the rest.
                listener.configurationEvent(event);
            }
            catch (Throwable th) {
                if (ConfigurationEventsManager.logger.isErrorEnabled()) {
                    ConfigurationEventsManager.logger.error(Messages.ERROR_DELIVER_EVENT, th);
                }
            }
            finally {
                 if (rm_switch) {
                    evManager.resman.switchToBundleContext(evManager.bc.getBundle());
                }
                 benchmark.end("syncConfigurationEvent");

                 // Stop the timer calls for the listener
                 synchronized (evManager.serviceLock) {
                     if (timer != null) {
                         // Cancels the watch for this id before the service is released.
                         timer.removeListener(this, currentEvent);
                     }
                 }
                 evManager.bc.ungetService(ref);
                 
                 synchronized (evManager.syncListenersLock) {
                     // currentListener is set only when a timer is used, so only then does the id
                     // advance; the new id makes a late timer call for the finished listener fail
                     // the count check.
                     if (currentListener != null) {
                         // the listener returned in time; use a new id for the next one
                         currentListener = null;
                         currentEvent = ++count;
                         continue;
                     }
                 }
            }
        }
    }

    /**
     * Called by the timer when a listener takes too long
     */
    @Override
    public void timer(int event) {
        synchronized (evManager.syncListenersLock) {
            // Both checks together tie the timeout to the listener still being called, since a
            // changed id or a cleared record means that listener already returned.
            if ((count == event) && (currentListener != null)) {
                ConfigurationEventsManager.logger.error(Messages.SYNC_EVENT_UPDATE_PID,
                                                        currentPid, currentListener);
                
                // try to remove it
                if (evManager.syncListeners != null) {
                    ConfigurationEventsManager.logger.error(MarkerFactory.getMarker("fault"), Messages.COULD_NOT_NOTIFY_SYNC_LISTENER,
                                                            currentListener);
                    // Removes the reference from the manager's list, not from the copy in
                    // deliverEvent, so the current pass still reaches the remaining listeners and
                    // only later events skip the slow one.
                    evManager.syncListeners.remove(currentRef);
                }
            }
        }
    }
}
