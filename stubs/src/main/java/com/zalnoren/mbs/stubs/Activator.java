/*
 * Activator of the stubs bundle, the replacement for the maker's unpublished libraries: registers
 * the DBManager, SubstitutorFactory and Timer services, and on stop saves every database and ends
 * the timer.
 */
package com.zalnoren.mbs.stubs;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.substitutor.SubstitutorFactory;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private DBManager dbManager;
    private Timer timer;
    private ServiceRegistration<?>[] registrations;

    public void start(BundleContext bc) {
        dbManager = new DBManager(bc);
        timer = new Timer();
        registrations = new ServiceRegistration<?>[] {
            bc.registerService(DBManager.class, dbManager, null),
            bc.registerService(SubstitutorFactory.class, new SubstitutorFactory(), null),
            bc.registerService(Timer.class, timer, null) };
    }

    public void stop(BundleContext bc) {
        for (ServiceRegistration<?> registration : registrations) {
            registration.unregister();
        }
        dbManager.saveAll();
        timer.shutdown();
    }
}
