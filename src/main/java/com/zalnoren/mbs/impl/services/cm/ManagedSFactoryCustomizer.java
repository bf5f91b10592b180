/*
 * Forwards each ServiceTracker callback for a ManagedServiceFactory to
 * ManagedServiceProcessor.processService, passing false and the ServiceEvent type REGISTERED when
 * adding, MODIFIED when modified, UNREGISTERING when removed. Any exception from the processor is
 * swallowed.
 */
package com.zalnoren.mbs.impl.services.cm;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks <code>ManagedServiceFactory</code>s and passes their registration, modification and removal to the
 * <code>ManagedServiceProcessor</code>.
 */
class ManagedSFactoryCustomizer implements ServiceTrackerCustomizer<ManagedServiceFactory, ManagedServiceFactory> {

	private ManagedServiceProcessor msp;

	ManagedSFactoryCustomizer(ManagedServiceProcessor msp) {
		this.msp = msp;
	}

	/**
	 * This method is invoked when a new <code>ManagedServiceFactory</code> is registered.
	 * 
	 * @see com.zalnoren.mbs.impl.services.cm.ManagedSCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public ManagedServiceFactory addingService(ServiceReference<ManagedServiceFactory> reference) {
		try {
			// False selects the factory path; the codes match those ManagedSCustomizer passes for
			// the same callbacks.
			msp.processService(reference, false, ServiceEvent.REGISTERED);
		} catch (Exception e) {
			// processing errors are ignored
		}
		// A null result tells the ServiceTracker not to track this reference; the processor has
		// already been given it.
		return null;
	}

	public void modifiedService(ServiceReference<ManagedServiceFactory> reference, ManagedServiceFactory service) {
		try {
			msp.processService(reference, false, ServiceEvent.MODIFIED);
		} catch (Exception e) {
			// processing errors are ignored
		}
	}

	public void removedService(ServiceReference<ManagedServiceFactory> reference, ManagedServiceFactory service) {
		try {
			msp.processService(reference, false, ServiceEvent.UNREGISTERING);
		} catch (Exception e) {
			// processing errors are ignored
		}
	}
}
