/*
 * Starts a configuration loader once both a database manager and a configuration admin service are
 * available, and hands it a folder list built from framework properties. start collects the
 * folders and opens service trackers whose callbacks land in addingService and removedService.
 * Those synchronized methods keep the first service of each kind and create the loader, which
 * processes the folders at once. With a positive polling period, a tracked timer calls timer to
 * process again periodically. Losing the admin or database service discards the loader, and a
 * later arrival of both builds a new one.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.mbs.services.cm.GlobalConfigProperties;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.substitutor.SubstitutorFactory;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator, ServiceTrackerCustomizer, TimerListener{
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private  BundleContext bundleContext;
    private BenchmarkUtil benchmark;
    private ConfigLoader loader;
    /**
     * Stays -1 unless the polling property is set; only values above zero open the timer tracker.
     */
    private int pollPeriod=-1;
    /**
     * The loader receives this same list object, not a copy.
     */
    private final List<File> folders=new ArrayList<File>();
    private ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> cmTracker;
    private ServiceTracker<DBManager, DBManager> dbTracker;
    private ServiceTracker<Timer, Timer> timerTracker;

    private ServiceReference<ConfigurationAdmin> cmRef;
    private ServiceReference<DBManager> dbRef;
    private ServiceReference<Timer> timerRef;
    private ServiceReference<SubstitutorFactory> substRef;
    private ConfigurationAdmin cm;
    private DBManager db;
    private Timer timer;
    private SubstitutorFactory substitutorFactory;
    private boolean ignoreInvalidProperties;

    public final void start(BundleContext bc) throws Exception{
        bundleContext=bc;
        benchmark = new BenchmarkUtil(bc);
        checkLoadingErrors();
        String profiles, root;
        pollPeriod=PropertyUtils.getInteger(bc,"com.zalnoren.mbs.osgi.cm.polling.period",-1);
        root=PropertyUtils.getProperty(bc,"com.zalnoren.mbs.osgi.cm.config.root","../../../config");
        profiles=PropertyUtils.getProperty(bc,"com.zalnoren.mbs.osgi.cm.config.profiles");
        ignoreInvalidProperties = PropertyUtils.getBoolean(bc,"com.zalnoren.mbs.osgi.cm.config.ignoreInvalidProperties");

        // The common folder always comes first, so the loader visits it before any profile folder.
        // Example: root ../cfg and profiles "dev;test" give ../cfg/common, ../cfg/dev and
        // ../cfg/test.
        folders.add(new File(root,"common"));
        if(null!=profiles){
            StringTokenizer tok=new StringTokenizer(profiles,",;:");
            while(tok.hasMoreTokens()){
                folders.add(new File(root,tok.nextToken()));
            }
        }

        // Looked up once at start and not tracked; if it is absent now, the loader runs without
        // variable substitution.
        substRef = bc.getServiceReference(SubstitutorFactory.class);
        if(substRef != null){
            substitutorFactory = bc.getService(substRef);
        }

        dbTracker=new ServiceTracker(bc,DBManager.class.getName(),this);
        dbTracker.open();
        cmTracker=new ServiceTracker(bc,ConfigurationAdmin.class.getName(),this);
        cmTracker.open();
        // Without a positive period no timer is tracked, so folders are processed only when the
        // loader is created.
        if(pollPeriod>0){
            timerTracker=new ServiceTracker(bc,Timer.class.getName(),this);
            timerTracker.open();
        }
    }

    public final void stop(BundleContext bc) throws Exception{
        folders.clear();
        if(null!=dbTracker){
            dbTracker.close();
            dbTracker=null;
        }
        if(null!=cmTracker){
            cmTracker.close();
            cmTracker=null;
        }
        if(null!=timerTracker){
            timerTracker.close();
            timerTracker=null;
        }
        if(null!=benchmark){
            benchmark.close();
            benchmark=null;
        }
        if(null!=substitutorFactory){
            bc.ungetService(substRef);
            substitutorFactory = null;
            substRef = null;
        }
        bundleContext=null;
    }

    /**
     * Reads the loader field once into a local, so a concurrent removedService that nulls the
     * field cannot strike between the check and the call.
     */
    public final void timer(int event) {
        ConfigLoader _loader=loader;
        if(null!=_loader){
            _loader.process();
        }
    }

    /**
     * All trackers share this customizer, so the service's type decides which field is filled.
     * Only the first service of each kind is kept; later ones are still returned, and so tracked,
     * but never used.
     */
    public final synchronized Object addingService(ServiceReference ref){
        Object service=bundleContext.getService(ref);
        if(service instanceof ConfigurationAdmin && cmRef==null){
            cmRef=(ServiceReference<ConfigurationAdmin>)ref;
            cm=(ConfigurationAdmin)service;
        }
        if(service instanceof DBManager && dbRef==null){
            dbRef=(ServiceReference<DBManager>)ref;
            db=(DBManager)service;
        }
        if(service instanceof Timer && timerRef==null){
            timerRef=(ServiceReference<Timer>)ref;
            timer=(Timer)service;
            // periodic notification every pollPeriod
            timer.addNotifyListener(this,1,Timer.PERIODIC,pollPeriod,0);
        }

        // The loader is built only once both admin and database are present, whichever arrives
        // last. An IOException leaves loader null, so the next added service retries.
        if(loader==null && cm!=null && db!=null){
            try{
                DB custom=db.getCustomDB("com.zalnoren.mbs.osgi.cm.loader");
                loader=new ConfigLoader(custom,cm, substitutorFactory, folders, benchmark, ignoreInvalidProperties);
                loader.setBundleContext(bundleContext);
                loader.process();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
        return service;
    }

    /**
     * Only the references chosen for the admin or database dispose the loader; removing the timer
     * keeps it. ungetService balances the getService made in addingService for every tracked
     * reference.
     */
    public final synchronized void removedService(ServiceReference ref,Object service){
        boolean dispose=false;
        if(ref==cmRef){
            dispose=true;
            cmRef=null;
            cm=null;
        }
        if(ref==dbRef){
            dispose=true;
            dbRef=null;
            db=null;
        }
        if(ref==timerRef){
            timer.removeListener(this,0);
            timerRef=null;
            timer=null;
        }
        if(dispose && loader!=null){
            loader.setBundleContext(null);
            loader=null;
        }
        bundleContext.ungetService(ref);
    }

    /**
     * Property changes of tracked services are ignored.
     */
    public final void modifiedService(ServiceReference ref,Object service){
    }

    /**
     * Bad-line warnings are checked only when the global properties file loaded without an
     * IOException.
     */
    private void checkLoadingErrors() {
        GlobalConfigProperties gcp = GlobalConfigProperties.getInstance();
        IOException loadError = gcp.checkLoadError();
        if(loadError != null) {
            logger.warn(Messages.ERROR_LOADING_GLOBAL_PROPERTIES_FILE,loadError);
        } else {
            for(String badLine:gcp.checkBadLines()) {
                logger.warn(NLS.fmt(Messages.BAD_LINE_FORMAT,badLine));
            }
        }
    }
}
