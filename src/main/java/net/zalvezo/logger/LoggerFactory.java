/*
 * Static pass-throughs to log4j's Logger.getLogger, by class, by name, or by name with a factory.
 * Being synchronized static methods, their calls run one at a time.
 */
package net.zalvezo.logger;

import org.apache.log4j.Logger;

public class LoggerFactory {
	public synchronized static Logger getLogger(Class<?> c) {
		return org.apache.log4j.Logger.getLogger(c);
	}
	
	public synchronized static Logger getLogger(String name) {
		return org.apache.log4j.Logger.getLogger(name);
	}
	
	public synchronized static Logger getLogger(String name, org.apache.log4j.spi.LoggerFactory factory) {
		return org.apache.log4j.Logger.getLogger(name, factory);
	}
}
