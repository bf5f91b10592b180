/*
 * Holds fixed message texts for configuration event handling as static constants; the private
 * constructor keeps the class from being instantiated, and each {} marks where one argument is
 * inserted.
 */
package com.zalnoren.mbs.impl.services.cm.eventing;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS{
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.eventing.messages"; //$NON-NLS-1$
    public static final String LOCALE="";

    private Messages(){
        // do not instantiate
    }

    public static final String CONFIGURATIONEVENT_REDISPATCHED = "[CM] ConfigurationEvent redispatched: {}";
    public static final String NO_SERVICE_REFERENCE_FOR_CONFIG_EVENTS = "[CM] No ServiceReference for Configuration events! event: {}";
    public static final String ERROR_CHECKING_BUNDLE_PERMISSIONS = "Error while checking bundle permissions";
}
