/*
 * Runs one of five configuration admin operations chosen by an op code and returns its result, as
 * a PrivilegedDispatcher. Arguments arrive as untyped objects and are cast to the types each
 * operation needs.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.security.PrivilegedDispatcher;

import java.util.Dictionary;

class PD implements PrivilegedDispatcher {

    static final int CREATE_FC = 0;
    static final int GET_C = 1;
    static final int BIND_C = 2;
    static final int DEL = 3;
    static final int SET_BL = 4;
    
    public Object dispatchPrivileged(int opCode, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception
    {
        switch (opCode){
        case CREATE_FC:
            return ConfigurationAdminImpl.createFactoryConfiguration0((String)arg1, (String)arg2, (String)arg3);
            
        case GET_C:
            // Five arguments do not fit in the four slots, so they come packed in one array: three
            // Strings, a Dictionary and a boolean array.
            Object[] argArray = (Object[]) arg1;
            return ConfigurationAdminImpl.getConfig((String)argArray[0], (String)argArray[1], (String)argArray[2], (Dictionary<String, Object>)argArray[3], (boolean[])argArray[4]);
            
        case BIND_C:
            ConfigurationAdminImpl.bindConfiguration((String) arg1, (String) arg2, (ConfigurationImpl) arg3, (Boolean) arg4);
            return null; 
            
        case DEL: 
            ((ConfigurationImpl) arg1).delete0();
            return null;             
            
        // Like every other op code, including unknown ones, this ends by returning null.
        case SET_BL:
            ((ConfigurationImpl) arg1).setBundleLocation0((String) arg2);
            break;
        }
        
        return null;
    }
}
