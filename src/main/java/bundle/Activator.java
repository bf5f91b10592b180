/*
 * Starts three bundle activators in a fixed order (the configuration admin activator, the event
 * re-dispatcher and the loader activator) and keeps each one in a list only after its start
 * returns. Stop calls stop on every listed activator in that same order, swallowing any throwable
 * so one failure does not block the rest, and then empties the list; a failed start does the same.
 */
package bundle;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.impl.services.cm.eventing.CMReDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private final List<BundleActivator> activators;

    public Activator() {
        activators = new ArrayList<>();
    }

    public void start(BundleContext context) throws Exception {
        try {
            BundleActivator activator = new CMActivator();
            activator.start(context);
            activators.add(activator);

            activator = new CMReDispatcher();
            activator.start(context);
            activators.add(activator);

            activator = new com.zalnoren.mbs.impl.services.cm.loader.Activator();
            activator.start(context);
            activators.add(activator);
        } catch (Exception e) {
            // the framework calls no stop after a failed start, so the started ones stop here
            stop(context);
            throw e;
        }
    }

    public void stop(BundleContext context) throws Exception {
        for (BundleActivator activator : activators) {
            try {
                activator.stop(context);
            } catch (Throwable t) {}
        }
        activators.clear();
    }
}
