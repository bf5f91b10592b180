/*
 * Delivers one configuration event to one asynchronous ConfigurationListener when callBack runs.
 * It looks up the listener service and runs the call in the listener bundle's resource context. It
 * times the call with the benchmark facility and releases the service afterwards. The manager
 * builds one wrapper per listener per event, and the manager's stop flag and this wrapper's ref
 * decide whether anything is delivered.
 */
package com.zalnoren.mbs.impl.services.cm.event;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.impl.services.cm.Messages;
import com.zalnoren.mbs.impl.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

/**
 * Wrapper object for a configuration event
 * It wraps the asynchronous events.
 */
class ConfigurationEventWrapper implements CallbackObject {
    /**
     * Owner whose bundle context, resource manager and stop flag are read when callBack runs, not
     * when the wrapper is built.
     */
    private final ConfigurationEventsManager evManager;
    private final ConfigurationEvent event;
    private final BenchmarkUtil benchmark;
    
    /** 
     * The target of this event. If this is null, the event 
     * is not delivered.
     */
    protected final ServiceReference<?> ref;

    /**
     * Constructor.
     * @param manager the owner
     * @param event the event
     * @param ref the listener to notify. If null, nothing is delivered.
     */
    ConfigurationEventWrapper(ConfigurationEventsManager manager, ConfigurationEvent event,
                              ServiceReference<?> ref) {
        evManager = manager;
        this.event = event;
        this.ref = ref;
        // Taken once per wrapper, so the begin and end calls in callBack use the same instance.
        benchmark = CMActivator.benchmark;
    }
    
    /**
     * Formats ConfigurationEvent nicely for printing
     * @param event the event
     * @return Textual representation of the event
     */
    private String formatConfigEvent(ConfigurationEvent event) {
        StringBuffer buff = new StringBuffer("{PID = ");
        buff.append(event.getPid());
        buff.append(", TYPE = ");
        
        // Any type other than CM_UPDATED or CM_DELETED prints as LOCATION_CHANGED; for PID "a"
        // with CM_DELETED the result is "{PID = a, TYPE = DELETED}".
        int type = event.getType();
        buff.append((type == ConfigurationEvent.CM_UPDATED)
            ? "UPDATED"
            : ((type == ConfigurationEvent.CM_DELETED)
                ? "DELETED"
                : "LOCATION_CHANGED"));
        
        return buff.append("}").toString();
    }

    /**
     * Called to deliver the event
     * @see ConfigurationEventsManager#callBack(Object[])
     */
    @Override
    public void callBack(Object... params) { 
        // If should not deliver events, return immediately
        if (evManager.stopEvents) {
            return;
        }
        
        // A null ref or an unavailable service ends delivery quietly, before any context switch or
        // benchmark begin, so the finally block has nothing to undo.
        ConfigurationListener listener = ref != null ?
            (ConfigurationListener) evManager.bc.getService(ref) : null;
        if (listener == null) {
            return;
        }
        
        // Records whether the context was switched, so the finally block restores the CM bundle's
        // context only when it was changed.
        boolean rm_switch = false;
        if (evManager.resman != null) {
            evManager.resman.switchToBundleContext(ref.getBundle());
            rm_switch = true;
        }
        try {
            benchmark.begin("configurationEvent");
            if (ConfigurationEventsManager.logger.isDebugEnabled()) {
                ConfigurationEventsManager.logger.debug(Messages.CONFIG_LISTENER_CALLBACK,
                                                        listener, formatConfigEvent(event));
            }
            listener.configurationEvent(event);
        } catch (Throwable th) {
            if (ConfigurationEventsManager.logger.isErrorEnabled()) {
                ConfigurationEventsManager.logger.error(Messages.ERROR_DELIVER_EVENT, th);
            }
        } finally {
            if (rm_switch) {
                evManager.resman.switchToBundleContext(evManager.bc.getBundle());
            }
            
            benchmark.end("configurationEvent");
            if (ref != null) {
                // Balances the getService call made before delivery.
                evManager.bc.ungetService(ref);
            }
        }
    }
}
