/*
 * Forwards each ServiceTracker callback for a ManagedService to the shared
 * ManagedServiceProcessor, passing true and the matching ServiceEvent type: REGISTERED when
 * adding, MODIFIED when modified, UNREGISTERING when removed. Any exception from the processor is
 * swallowed.
 */
package com.zalnoren.mbs.impl.services.cm;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks <code>ManagedService</code>s and passes their registration, modification and removal to the
 * <code>ManagedServiceProcessor</code>.
 */
class ManagedSCustomizer implements ServiceTrackerCustomizer<ManagedService, ManagedService> {

	private ManagedServiceProcessor msp;

	ManagedSCustomizer(ManagedServiceProcessor msp) {
		this.msp = msp;
	}

	/**
	 * Called when a <code>ManagedService</code> has been registered; hands it to the processor.
	 * 
	 * @see com.zalnoren.mbs.impl.services.cm.ManagedServiceProcessor
	 * @see com.zalnoren.mbs.impl.services.cm.CMEvent
	 */
	public ManagedService addingService(ServiceReference<ManagedService> reference) {
		try {
			// True marks a ManagedService; ManagedSFactoryCustomizer passes false for the same
			// codes.
			msp.processService(reference, true, ServiceEvent.REGISTERED);
		} catch (Exception e) {
			// processing errors are ignored
		}
		// A null result tells the ServiceTracker not to track this reference.
		return null;
	}

	public void modifiedService(ServiceReference<ManagedService> reference, ManagedService service) {
		try {
			msp.processService(reference, true, ServiceEvent.MODIFIED);
		} catch (Exception e) {
			// processing errors are ignored
		}
	}

	public void removedService(ServiceReference<ManagedService> reference, ManagedService service) {
		try {
			msp.processService(reference, true, ServiceEvent.UNREGISTERING);
		} catch (Exception e) {
			// processing errors are ignored
		}
	}
}
