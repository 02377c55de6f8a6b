package net.zalvezo.logger;

import java.io.File;

import net.zalvezo.labs.util.Environ;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerSetup {
	public static final String DEFAULT_LOGGING_PATTERN = "%d{ISO8601} [%t] %-5p %c %x - %m%n";

	// Configures logging and sets up a watchdog to watch for configuration changes
	//
	// To set logging properties the property EMARK_LOGGING_LEVEL may be set to one of:
	// OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE and ALL. This sets the level of
	// the root logger.
	//
	// Any change to the log configuration file will make the configuration be reloaded.
	public static void setupLogging(File log_configuration_file) {
		// The log4j watchdog checks the file every 1000 ms and reloads it when it changes.
		PropertyConfigurator.configureAndWatch(log_configuration_file.getPath(), 1000);
		// "SENTINEL" is the default passed here; when it comes back, the root level from the
		// configuration file is kept.
		String log_level_name = Environ.getString("EMARK_LOGGING_LEVEL", "SENTINEL");
		
		if(log_level_name.equalsIgnoreCase("SENTINEL")) {
			return;
		}

		Level log_level = null;
		
		if(log_level_name.equalsIgnoreCase("OFF")) {
			log_level = Level.OFF;
		} else  if (log_level_name.equalsIgnoreCase("FATAL")) {
			log_level = Level.FATAL;
		} else  if (log_level_name.equalsIgnoreCase("ERROR")) {
			log_level = Level.ERROR;
		} else  if (log_level_name.equalsIgnoreCase("WARN")) {
			log_level = Level.WARN;
		} else  if (log_level_name.equalsIgnoreCase("INFO")) {
			log_level = Level.INFO;
		} else  if (log_level_name.equalsIgnoreCase("DEBUG")) {
			log_level = Level.DEBUG;
		} else  if (log_level_name.equalsIgnoreCase("TRACE")) {
			log_level = Level.TRACE;
		} else  if (log_level_name.equalsIgnoreCase("ALL")) {
			log_level = Level.ALL;
		} else {
			// An unrecognized name trips the assertion only when assertions are enabled; otherwise
			// the level falls back to ALL.
			assert(false);
			log_level = Level.ALL;
		}

		// This runs after the file has loaded, so the level here overrides the file's root level.
		org.apache.log4j.Logger.getRootLogger().setLevel(log_level);
	}
}
