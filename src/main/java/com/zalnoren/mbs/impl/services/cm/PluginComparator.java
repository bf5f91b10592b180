/*
 * Compares service references by their integer service.cmRanking property, treating a missing,
 * null or non-Integer value as 0.
 */
package com.zalnoren.mbs.impl.services.cm;

import java.util.Comparator;

import org.osgi.framework.ServiceReference;

class PluginComparator implements Comparator<ServiceReference<?>>{
    
    private static final String CM_RANK = "service.cmRanking";
    
    public int compare(ServiceReference<?> o1, ServiceReference<?> o2){
        int rank1 = getRanking(o1);
        int rank2 = getRanking(o2);
        
        // Compares the two values rather than subtracting, so extreme ranks cannot overflow. For
        // example, ranks 5 and -1 give 1, which sorts the lower rank first.
        return rank1 < rank2 ? -1 : rank1 == rank2 ? 0 : 1;
    }
    
    private static int getRanking(ServiceReference<?> obj){
        try{
            // A value of a type other than Integer makes the cast throw, and the catch below turns
            // that into the default 0.
            Integer temp = (Integer) obj.getProperty(CM_RANK);
            if(temp == null){
                // (temp == null) may be caused either if the property is absent from the
                // service and the method returns null or if its value is null
                return 0;
            }
            
            return temp.intValue();
        }
        catch (ClassCastException cce){
            // return the default ranking on a CCE
            return 0; 
        }
    }
}
