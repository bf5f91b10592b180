/*
 * A single processor, created by createInstance and torn down by dispose, reacts to ManagedService
 * and ManagedServiceFactory services and keeps a count of ConfigurationPlugin services. Two
 * service trackers, each given a customizer that holds this processor, follow the managed
 * services, and a service listener follows the plugins. For a given service reference,
 * processService reads the service PID property and handles each PID in turn. It either calls the
 * service back at once with the matching configuration under CMActivator.configLock, or queues a
 * CMEvent for a background dispatcher thread. That dispatcher is created lazily under dispLock and
 * replaced through callBack, and stop sets a flag that turns later processService and
 * processCMEvent calls into no-ops.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.impl.services.cm.util.CMAsynchDispatcher;
import com.zalnoren.mbs.impl.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManagedServiceProcessor implements CallbackObject, ServiceListener, PrivilegedDispatcher{

    static final Logger logger = LoggerFactory.getLogger(ManagedServiceProcessor.class);
    final BundleContext bc;
    
    private final ServiceReference<?> resmanRef;
    ResourceManager resman;
    private Queue queue;
    private CMAsynchDispatcher dispatcher;
    /**
     * dispLock guards creating, using and dropping the dispatcher; serviceLock guards pluginCount
     * and the start of the dispatcher thread.
     */
    private Object dispLock = new Object();
    private Object serviceLock = new Object();

    // A counter counting plugins
    int pluginCount = 0;
    private ServiceTracker<ManagedService, ManagedService> manServiceTracker;
    private ServiceTracker<ManagedServiceFactory, ManagedServiceFactory> manFactoryTracker;
    
    /**
     * Set only by stop; once true, processService and processCMEvent return without doing
     * anything.
     */
    private boolean stopEvents = false;

    /**
     * Set by createInstance and cleared by dispose; null before the first createInstance and after
     * dispose.
     */
    static ManagedServiceProcessor instance;

    /**
     * The constructor must run before init, because init uses the bundle context that the
     * constructor stores.
     */
    static void createInstance(){
        instance = new ManagedServiceProcessor();
        instance.init();
    }
    
    /**
     * Does nothing when no instance exists, so calling it twice is harmless.
     */
    static void dispose(){
        if(instance == null){
            return;
        }
        
        instance.stop();
        instance = null;
    }
    
    private final BenchmarkUtil benchmark;
    
    /**
     * ConfigurationAdminImpl.context must already be set; resman stays null when no
     * ResourceManager service is registered.
     */
    private ManagedServiceProcessor(){
        benchmark = CMActivator.benchmark;
        
        bc = ConfigurationAdminImpl.context;
        resmanRef = bc.getServiceReference(ResourceManager.class.getName());       
        resman = resmanRef != null ? (ResourceManager) bc.getService(resmanRef) : null;        
        queue = new Queue(10);
    }
    
    private void init(){
        try{
            // Counting the plugins and adding the listener both happen under serviceLock. A
            // REGISTERED or UNREGISTERING event that arrives on another thread meanwhile waits in
            // serviceChanged until the initial count is in place, instead of being overwritten by
            // it.
            synchronized(serviceLock){
                ServiceReference<?>[] pRefs = bc.getServiceReferences(ConfigurationPlugin.class.getName(), null);
                pluginCount = pRefs != null ? pRefs.length : 0;
                // The filter is an OR with a single operand, objectClass equal to the
                // ConfigurationPlugin interface name.
                bc.addServiceListener(this, "(|" + '(' + Constants.OBJECTCLASS + '=' + ConfigurationPlugin.class.getName() + ')' + ')');                
            }
        }
        catch (InvalidSyntaxException e){
            // should not be thrown
        }
        
        // The trackers are opened only after the plugin listener is in place.
        manServiceTracker = new ServiceTracker(bc, ManagedService.class.getName(), new ManagedSCustomizer(this));
        manFactoryTracker = new ServiceTracker(bc, ManagedServiceFactory.class.getName(), new ManagedSFactoryCustomizer(this));
        
        manServiceTracker.open();
        manFactoryTracker.open();
    }
    
    /**
     * Parses the PID(s) of the registering ManagedService or ManagedServiceFactory and updates any
     * matching Configuration objects.
     */
    @SuppressWarnings("rawtypes")
    void processService(ServiceReference<?> sRef, boolean isMS, int type) throws IOException{
        if(stopEvents){
            return;
        }
                
        // Storage is set up before any configuration map is read below.
        CMActivator.storage.ensureStorageInit();
        
        Bundle b = sRef.getBundle();
        // A null bundle means the service is already unregistered, so there is no bundle whose
        // location could be matched.
        if(b == null){
            return;
        }
        
        // The PID may be a String, a String array or a Collection; a value of any other type, or
        // no value, processes nothing.
        Object pid = sRef.getProperty(Constants.SERVICE_PID);
        if(pid instanceof String){
            processService((String) pid, sRef, b, isMS, type); 
        }
        else if(pid instanceof String[]){
            String[] pids = (String[]) pid;
            for(int i = 0; i < pids.length; i++){
                // string array can contain null elements
                if(pids[i] == null){
                    continue;
                }
                
                processService(pids[i], sRef, b, isMS, type);
            }
        }
        else if(pid instanceof Collection){
            // Collection elements that are not Strings are skipped, null included.
            Iterator<?> i = ((Collection) pid).iterator();
            Object o;
            while(i.hasNext()){
                if((o = i.next()) instanceof String){
                    processService((String) o, sRef, b, isMS, type);
                }
            }
        }
    }
    
    /**
     * Handles one PID; isMS picks the ManagedService path over the factory path.
     */
    private final void processService(String pid, ServiceReference<?> sRef, Bundle b, boolean isMS, int type) throws IOException{
        if(pid == null){
            return;
        }
        
        // managed service
        if(isMS){
            // configLock is held across both the lookup and the synchronous callback, so the
            // configuration maps cannot change during the callback.
            synchronized(CMActivator.configLock){
                if(!ConfigurationAdminImpl.configs.isEmpty()){
                    // find the configuration that corresponds to the PID
                    ConfigurationImpl config = ConfigurationAdminImpl.configs.get(pid);
                    // This type check runs only when some configuration exists; when the map is
                    // empty, the event is queued below whatever the type is.
                    if (type != ServiceEvent.REGISTERED && type != ServiceEvent.MODIFIED){
                        return;
                    }

                    // the configuration must exist and it must be dynamically bound to the same bundle
                    if ((config != null) && CMUtil.checkLocation(config, null, b) ){
                        // If there is a Configuration object with the corresponding PID and the same bundle location,
                        // then call the ManagedService.updated method with that Configuration object.
                        try{
                            // Called directly, on the caller's thread, while configLock is held; a
                            // failure is logged and does not reach the caller.
                            config.callBackManagedService(sRef, null);
                        }
                        catch (IOException ioe){
                            logger.error(Messages.ERROR_STORING_CONFIGURATION, config.pid, ioe);
                        }
                    }
                    else{
                        // otherwise process the service asynchronously
                        processCMEvent(new CMEvent(null, null, (byte) 0, sRef));
                    }
                }
                else {
                    // No configurations are loaded at all, so the event carries only the service
                    // reference and is left to the dispatcher.
                    processCMEvent(new CMEvent(null, null, (byte) 0, sRef));
                }
            }
        // Managed service factory
        } else {
            // Only the factory path checks for unregistration before taking the lock.
            if(type == ServiceEvent.UNREGISTERING){
                // updated() is not called on unregistration
                return;
            }
            
            synchronized(CMActivator.configLock){
                if(ConfigurationAdminImpl.configsF.isEmpty()){
                    return;
                }
                
                // configsF maps a factory PID to its list of factory configurations.
                List<Configuration> factoryConfigs = ConfigurationAdminImpl.configsF.get(pid);
                
                // update only those configurations, whose bundle location is a match
                if (factoryConfigs != null) {
                    for (int i = 0; i < factoryConfigs.size(); i++) {
                        ConfigurationImpl config = (ConfigurationImpl) factoryConfigs.get(i);
                        // A configuration is called back only when it is not DELETED, it has
                        // properties and its location matches the service's bundle.
                        if ((config.state != ConfigurationImpl.DELETED) && (config.props != null) && CMUtil.checkLocation(config, null, b)) {
                            try{
                                config.callBackManagedService(sRef, null);
                            }
                            catch (IOException ioe){
                                logger.error(Messages.ERROR_STORING_CONFIGURATION, config.pid, ioe);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A null event only wakes the dispatcher; any other event is wrapped and queued. Either way
     * the dispatcher is created first if none exists.
     */
    void processCMEvent(CMEvent e){
        if(stopEvents){
            return;
        }
        
        synchronized(dispLock){
            if(dispatcher == null){
                // create the dispatcher in privileged mode
                try{
                    // Creation runs through dispatchPrivileged with CREATE_DISPATCHER while
                    // dispLock is held, so two callers cannot create two dispatchers.
                    PrivilegedRunner.doPrivileged(null, this, CREATE_DISPATCHER, null);
                }
                catch (Exception e1){
                    logger.error("Unable to execute/create dispatcher!", e1);
                }
            }
            
            if(e == null){
                // wake up the dispatcher to check for updates
                dispatcher.wake();
            }
            else{
                dispatcher.addProcessedObject(new CMEventWrapper(this, e, benchmark));
            }
        }
    }
    
    private static final int CREATE_DISPATCHER = 1;
    
    /**
     * CREATE_DISPATCHER is the only op code handled; any other returns null and does nothing.
     */
    public final Object dispatchPrivileged(int opCode, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception{
        switch(opCode){
        case CREATE_DISPATCHER:
            dispatcher = new CMAsynchDispatcher(this, queue, bc);
            synchronized(serviceLock){
                // The thread is started under serviceLock, the same lock that guards the plugin
                // count.
                new Thread(dispatcher, "CM Managed Services Thread").start();
            }
            break;
        }
        
        return null;
    }
    
    /**
     * The flag is set first so no new events are accepted. Then the ResourceManager is released,
     * the dispatcher is closed and both trackers are closed.
     */
    void stop(){
        stopEvents  = true;
        
        if(resmanRef != null){
            bc.ungetService(resmanRef);
        }
        
        synchronized(dispLock){
            if(dispatcher != null){               
                dispatcher.close();
            }
        }
        
        if(manServiceTracker != null){
            manServiceTracker.close();
        }
        
        if(manFactoryTracker != null){
            manFactoryTracker.close();
        }  
    }

    /**
     * Always drops the current dispatcher. When the first argument is an event wrapper with a
     * service reference, that reference is logged first. A new dispatcher is then created through
     * processCMEvent(null), unless the only argument is Boolean.FALSE. For example,
     * callBack(Boolean.FALSE) just drops the dispatcher, while callBack(wrapper) logs, drops and
     * recreates it.
     */
    public void callBack(Object... param){
        synchronized(dispLock){
            // log a warning when an event that could not be processed in time is reported
            if((param != null) && (param.length > 0) && (param[0] instanceof CMEventWrapper)){
                CMEventWrapper ev = (CMEventWrapper) param[0];
                if((ev != null) && (ev.event != null) && ev.event.sRef != null){                    
                    logger.error(Messages.EVENT_THREAD_UPDATE_PID, ev.event.sRef);
                }
            }
            
            // drop the current dispatcher
            this.dispatcher = null;
        }        
        
        if(param.length == 1 && param[0] == Boolean.FALSE){
            // no new dispatcher is requested
            return;
        }
        
        // generate new dispatcher        
        processCMEvent(null);
    }
    
    /**
     * MODIFIED is ignored, so the count changes only on registration and unregistration.
     */
    public void serviceChanged(ServiceEvent event){
        // we are interested only in when plugins are registered or unregistered
        int type = event.getType();
        if (type == ServiceEvent.MODIFIED){
            return;
        }
        
        ServiceReference<?> sRef = event.getServiceReference();
        // correct the plugin count
        String[] oClasses = (String[])sRef.getProperty(Constants.OBJECTCLASS);
        synchronized(serviceLock){
            for (int i = 0; i < oClasses.length; i++){
                // a plugin registered under several classes is still one plugin
                if (!ConfigurationPlugin.class.getName().equals(oClasses[i])){
                    continue;
                }
                switch (type){
                case ServiceEvent.REGISTERED:
                    pluginCount++;
                    break;
                case ServiceEvent.UNREGISTERING:
                    pluginCount--;
                    break;
                }
            }
        }
    }
}
