/*
 * One event for the managed-service processor: the configuration it is about, the properties to
 * deliver, the event code (0 = updated, other codes delete or unbind) and the managed service's
 * reference it is aimed at (null = every matching service).
 */
package com.zalnoren.mbs.impl.services.cm;

import org.osgi.framework.ServiceReference;

import com.zalnoren.util.io.ExternalizableDictionary;

class CMEvent {

	ConfigurationImpl config;

	ExternalizableDictionary props;

	byte event;

	ServiceReference<?> sRef;

	CMEvent(ConfigurationImpl config, ExternalizableDictionary props, byte event, ServiceReference<?> sRef) {
		this.config = config;
		this.props = props;
		this.event = event;
		this.sRef = sRef;
	}
}
