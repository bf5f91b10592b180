/*
 * Message texts for configuration admin, held as string constants in an NLS subclass together with
 * a bundle base name and an empty locale. Most texts are log patterns with {} placeholders, which
 * slf4j fills in order from the arguments of a logging call. A few use indexed {0} and {1}
 * placeholders instead, and some have no placeholders at all. The class cannot be instantiated and
 * carries only static fields.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS{

    /**
     * Base name of the messages resource that belongs with these constants.
     */
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.messages";

    public static final String LOCALE = "";

    public static final String ERROR_CREATING_PERSISTENCE_MANAGER_FROM_CLASS = "Error initializing the custom PersistenceManager!";

    /**
     * The two placeholders sit next to each other with no separator, so their two arguments appear
     * joined.
     */
    public static final String ERR_CONFIG_DELETED = "Configuration {}{} has been deleted!";

    public static final String PERSISTENCE_MANAGER_SET = "[CM] Persistent manager is set - {}!";

    public static final String ERROR_DELIVER_EVENT = "[CM] Error while delivering synchronous event";

    public static final String DELETED_CALLBACK = "Calling deleted of {} for pid {}";

    public static final String CREATE_NONPERSISTENT_CONFIG_PID = "Creating non-persistent configuration with pid {} .";

    public static final String UPDATED_CALLBACK = "Calling updated of {} with props {}";

    public static final String CREATE_NONPERSISTENT_FACTORY_CONFIG_PID = "[CM] Successfully created non-persistent factory configuration with PID {} !";

    public static final String TRACKING_CONFIG_LISTENERS = "[CM] Tracking Configuration Listener: sref={}";

    public static final String NON_EXISTANT_PID_CANNOT_SET_NON_PERSISTENT = "[CM] Configuration with PID {} doesn't exist. Cannot set as non-persistent!";

    /**
     * Uses indexed placeholders, {0} for the property and {1} for the bundle, unlike most texts
     * here, which use {}.
     */
    public static final String REMOVING_CONFIG_PROPERTY = "Removing configuration property {0}, because the bundle {1} exporting its value type is being uninstalled.";

    public static final String ERROR_READING_SERVICE_FILE = "[CM] Error reading service file {}!";

    public static final String CONFIG_LISTENER_CALLBACK = "Calling configuration listener {} for {}";

    /**
     * ManagedServiceProcessor passes the PID and then the IOException; slf4j treats a trailing
     * throwable with no placeholder left as the exception to log.
     */
    public static final String ERROR_STORING_CONFIGURATION = "[CM] Error while storing configuration with PID: {}";

    public static final String TRACKING_SYNC_CONFIG_LISTENERS = "[CM] Tracking Synchronous Configuration Listener: sref={}";

    /**
     * callBack fills the placeholder with the service reference of the event that timed out, not
     * with a PID string.
     */
    public static final String EVENT_THREAD_UPDATE_PID = "[CM] CM Event Thread could not update PID {} for the preset time. Another thread will be run to process events.";
    
    public static final String DB_UNAVAILABLE = "DB unavailable!";
    
    public static final String IOEXCEPTION_SETTING_BUNDLE_LOCATION = "[CM]IOException while setting bundle location!";
    
    public static final String COULD_NOT_INSTANTIATE_PERSISTENCE_MANAGER = "[CM] Cannot instantiate persistence manager through standard constructors!";

    public static final String CONFIG_PLUGIN_CALLBACK = "Calling configuration plugin {} with props {}";

    public static final String ERR_DELETING_CONFIG = "Error deleting configuration {}.";

    public static final String CREATE_CONFIG_PID_LOC = "Creating configuration with pid {}, location {}";

    public static final String UPDATED_CALLBACK_FACTORY = "Calling updated of {} with pid {} & props {}";

    public static final String COULD_NOT_GET_CUSTOM_DB = "[CONFIG ERROR] Could not get custom DB!";
    
    public static final String PID_ALREADY_EXISTS = "[CM] PID {} already exists when creating configuration.";

    /**
     * Five placeholders, each on its own CRLF-ended line, followed by an extra blank line so that
     * consecutive entries stay apart.
     */
    public static final String TO_STRING_MESSAGE = "\r\nPID: {}\r\nFactory PID: {}\r\nBundle Location: {}\r\nState: {}\r\nProps: {}\r\n\r\n";

    public static final String ERROR_SAVING_MEASUREMENT_RESULTS = "[CM] Error saving measurement results to file.";

    /**
     * One placeholder, for the listener.
     */
    public static final String COULD_NOT_NOTIFY_SYNC_LISTENER = "[CM] Synchronous listener {} could not be notified for the preset time. Event delivery chain has been interruped and the listener has been blacklisted.";

    public static final String INCORRECT_OPERATION_TYPE = "Incorrect operation type: {}";

    public static final String CREATE_FACTORY_CONFIG = "Creating factory configuration with fpid {}";

    public static final String MEASUREMENTS_SERVICE_NOT_AVAILABLE = "[CM] Measurements service not available!";

    public static final String PERSISTENCE_MANAGER_NOT_FOUND = "[CM] No persistence manager is found!";

    public static final String PID_ALREADY_EXISTS_NON_PERSISTENT = "[CM] PID {} already exists when creating non-persistent configuration;";

    public static final String ERROR_CALL_MANAGEDSERVICE = "[CM]Error while calling back ManagedService[Factory]. Configuration's PID is {}";
    
    public static final String ERROR_GETTING_PLUGINS = "[CM] Error while getting plugins!";
    
    public static final String END_MEASURE = "[CM] End measuring operation {}.";
    
    /**
     * Two placeholders, in order the PID and then the listener.
     */
    public static final String SYNC_EVENT_UPDATE_PID = "[CM] Synchronous event PID {} could not be delivered for the preset time, because listener {} is very slow. Event delivery chain has been interruped.";

    public static final String CM_EVENT_THREAD = "CM Event Thread";

    public static final String SET_NON_PERSISTENT = "[CM] Setting configuration with pid {} as non-persistent.";

    public static final String FACTORY_PID_ALREADY_EXISTS = "[CM] Factory PID {} already exists !";

    public static final String MEASUREMENT_ERROR = "[CM] Error while calling measurements for {}.";

    public static final String START_MEASURE = "[CM] Start measuring operation {}.";

    public static final String ERROR_UNGET_DB = "[CM] Error ungetting db {}!";

    public static final String MULTIPLE_MANAGEDSERVICES_REGISTERED = "[CM] Multiple ManagedServices registered with the same service PID: {}. Will update all of them.";
    
    public static final String LIST_NON_PERSISTENT_CONFIGS = "Listing non-persistent configurations for filter {}";

    /**
     * Indexed placeholder {0}, like the property removal text.
     */
    public static final String ERROR_LOADING_CONFIG_PROPERTIES = "Error loading configuration properties for {0}.";

    /**
     * Two placeholders, the bundle location first and then the configuration location.
     */
    public static final String LOCATIONS_DONT_MATCH = "[CM] Bundle and Configuration locations don't match: Bundle location is {}, configuration location is {}";

    public static final String PROPERTIES_CONTAIN_INCORRECT_TYPE = "Properties contain incorrect type!";

    public static final String MULTIPLESERVICEFACTORY_OBJECTS_REGISTERED = "[CM] Multiple ManagedServiceFactory objects registered with the same service PID: {}. Will update all of them.";

    public static final String LIST_CONFIGS = "Listing configuration for filter {}";

    public static final String CREATE_CONFIG_PID = "Creating configuration with pid {}";

    /**
     * Two placeholders, the factory PID and then the properties.
     */
    public static final String FACTORY_CONFIGURATION_LOADED_TWICE = "Factory configuration with fPid {} and properties {} loaded for a second time!";

    /**
     * A private constructor, so the constants are reached only statically.
     */
    private Messages(){}
}
