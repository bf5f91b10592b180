/*
 * Carries one CMEvent and delivers it when callBack runs, with the call timed by benchmark. For an
 * update (event code 0) while plugins exist, the properties pass through ConfigurationPlugin
 * services in three ranking bands, and service.pid and the factory pid are then added. Next it
 * calls updated or deleted on a ManagedServiceFactory when the event has a factory pid, and
 * updated on a ManagedService otherwise. When a resource manager exists, it is switched to the
 * target bundle around each outside call and back to the processor's bundle afterwards.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.impl.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Arrays;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Calls ManagedService(Factory) for a configuration event.
 * Also supports configuration plugins calling before calling ManagedService(Factory).
 */
class CMEventWrapper implements CallbackObject {
    /**
     * Each rank fragment ends with one extra parenthesis that closes FILTER_PREF. For pid p the
     * first filter reads
     * (&(|(!(cm.target=*))(cm.target=p))(&(service.cmRanking=*)(!(service.cmRanking>=0)))).
     * Rankings below 0 fall in the negative band. A plugin with no ranking, or with a ranking from
     * 0 to 1000 inclusive, falls in the middle band. Only rankings of 1001 and above fall in the
     * big band.
     */
    private static final String NEGATIVE_RANK = "(&(service.cmRanking=*)(!(service.cmRanking>=0))))";
    private static final String MODIFY_RANK = "(|(!(service.cmRanking=*))(&(service.cmRanking>=0)(service.cmRanking<=1000))))";
    private static final String BIG_RANK = "(&(service.cmRanking=*)(!(service.cmRanking<=1000))))";
    private static final String CM_TARG = "(|(!(cm.target=*))(cm.target=";
    private static final String FILTER_PREF = "(&";
    private static final String FILTER_SUFF = "))";

    /**
     * Created the first time more than one plugin matches, then reused by later informPlugins
     * calls of this wrapper.
     */
    private PluginComparator pcomp;
    private final ManagedServiceProcessor msProcessor;
    private final BenchmarkUtil benchmark;

    CMEvent event;

    CMEventWrapper(ManagedServiceProcessor msp, CMEvent event, BenchmarkUtil benchmark) {
        msProcessor = msp;
        this.event = event;
        this.benchmark = benchmark;
    }

    /**
     * The actual function call.
     *
     * @param params callback-parameters
     */
    public void callBack(Object... params) {
        try {
            benchmark.begin("managedService(Factory)");
            callBack0();
        } finally {
            benchmark.end("managedService(Factory)");
        }
    }

    /**
     * Looks up matching plugins and sorts them with PluginComparator when there are two or more.
     * Before the first plugin it obtains, it clones props once, and every plugin then edits that
     * same clone in turn, so changes accumulate while the input stays untouched. It returns the
     * clone, or props itself when no plugin was obtained. Plugin exceptions are swallowed, and
     * each service is released in the finally block.
     */
    private ExternalizableDictionary informPlugins(String filter, ExternalizableDictionary props, ServiceReference<?> sRef) {
        ServiceReference<?>[] refs = null;

        try {
            refs = msProcessor.bc.getServiceReferences(ConfigurationPlugin.class.getName(), filter);
        } catch (InvalidSyntaxException ise) {
            ManagedServiceProcessor.logger.error(Messages.ERROR_GETTING_PLUGINS, ise);
        }

        if (refs != null && refs.length > 1) {
            if (pcomp == null) {
                pcomp = new PluginComparator();
            }

            Arrays.sort(refs, pcomp);
        }

        ConfigurationPlugin plugin = null;
        ExternalizableDictionary clonedProps = null;

        for (int i = 0; refs != null && i < refs.length; i++) {
            plugin = refs[i] != null ? (ConfigurationPlugin) msProcessor.bc.getService(refs[i]) : null;

            if (plugin != null) {
                if (clonedProps == null && props != null) {
                    //clone props once, before the first plugin
                    clonedProps = (ExternalizableDictionary) props.clone();
                }

                boolean rm_switch = false;
                if (msProcessor.resman != null) {
                    msProcessor.resman.switchToBundleContext(refs[i].getBundle());
                    rm_switch = true;
                }

                try {
                    benchmark.begin("modifyConfiguration");

                    ManagedServiceProcessor.logger.debug(Messages.CONFIG_PLUGIN_CALLBACK, plugin, clonedProps);

                    plugin.modifyConfiguration(sRef, clonedProps);

                } catch (Throwable e) {
                    //ignore any exception - no control over plugins
                } finally {
                    if (rm_switch) {
                        msProcessor.resman.switchToBundleContext(msProcessor.bc.getBundle());
                    }
                    benchmark.end("modifyConfiguration");
                    msProcessor.bc.ungetService(refs[i]);
                }
            }
        }

        return clonedProps != null ? clonedProps : props;
    }

 
    private void callBack0() {
        ExternalizableDictionary temp = null;
        String pid = event.config != null ? event.config.pid : null;
        String fPid = event.config != null ? event.config.fPid : null;

        // Only update events with a configuration get plugin processing. Otherwise temp stays null
        // and event.props is delivered without the pid keys being added here.
        if (event.config != null && event.event == 0 && msProcessor.pluginCount > 0) {
            String target = CM_TARG + (fPid == null ? pid : fPid) + FILTER_SUFF;

            // Results of the negative and big bands are discarded. Only the middle band's result
            // becomes temp, and the big band edits its own clone of temp. If no middle plugin
            // matched, temp is event.props itself, so the pid keys are written into it directly.
            informPlugins(FILTER_PREF + target + NEGATIVE_RANK, event.props, event.sRef);
            temp = informPlugins(FILTER_PREF + target + MODIFY_RANK, event.props, event.sRef);
            informPlugins(FILTER_PREF + target + BIG_RANK, temp, event.sRef);

            loadServiceProperties(pid, fPid, temp);
        }

        ExternalizableDictionary pprops = temp != null ? temp : event.props;
        boolean rm_switch = false;

        try {
            if (msProcessor.resman != null) {
                msProcessor.resman.switchToBundleContext(event.sRef.getBundle());
                rm_switch = true;
            }

            // A factory pid selects the factory branch, where event code 0 calls updated and any
            // other code calls deleted.
            if (event.config != null && fPid != null) {
                ManagedServiceFactory msf = (ManagedServiceFactory) msProcessor.bc.getService(event.sRef);

                // Returning here still runs the finally block, which switches the resource manager
                // back and ungets the reference.
                if (msf == null) {// no problem
                    return;
                }

                if (event.event == 0) {
                    if (ManagedServiceProcessor.logger.isDebugEnabled()) {
                        ManagedServiceProcessor.logger.debug(Messages.UPDATED_CALLBACK_FACTORY, new Object[]{msf, pid, pprops});
                    }

                    msf.updated(pid, pprops);
                } else {
                    if (ManagedServiceProcessor.logger.isDebugEnabled()) {
                        ManagedServiceProcessor.logger.debug(Messages.DELETED_CALLBACK, msf, pid);
                    }

                    msf.deleted(pid);
                }
            } else {
                ManagedService ms = (ManagedService) msProcessor.bc.getService(event.sRef);

                if (ms == null) {// no problem
                    return;
                }

                if (ManagedServiceProcessor.logger.isDebugEnabled()) {
                    ManagedServiceProcessor.logger.debug(Messages.UPDATED_CALLBACK, ms, pprops);
                }

                ms.updated(pprops);
            }
        } catch (Throwable e) {// may be ignored or logged
            if (event.config != null && ManagedServiceProcessor.logger.isErrorEnabled()) {
                ManagedServiceProcessor.logger.error(Messages.ERROR_CALL_MANAGEDSERVICE, pid, e);
            }
        } finally {
            if (rm_switch) {
                msProcessor.resman.switchToBundleContext(msProcessor.bc.getBundle());
            }

            msProcessor.bc.ungetService(event.sRef);
        }
    }

    /**
     * Adds service.pid, and also the factory pid when there is one, so the target service receives
     * them among its properties; a null dictionary is left as null.
     */
    private void loadServiceProperties(String pid, String fPid, ExternalizableDictionary d) {
        if (d == null) {
            return;
        }

        d.put(Constants.SERVICE_PID, pid);

        if (fPid != null) {
            d.put(ConfigurationAdmin.SERVICE_FACTORYPID, fPid);
        }
    }
}
