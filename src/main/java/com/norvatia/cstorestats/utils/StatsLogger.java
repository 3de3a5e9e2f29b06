/*
 * Sends log calls to either a java.util.logging or a log4j logger, whichever setLogger call ran
 * last, with the choice kept in shared static fields. Until one is set, each log method returns
 * without logging. Errors map to WARNING on the Java logger and to error on log4j, while fatal
 * maps to SEVERE and fatal.
 */
package com.norvatia.cstorestats.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsLogger {

	private static Logger javalogger;
	private static org.apache.log4j.Logger log4jlogger;
	/**
	 * True selects javalogger and false selects log4jlogger; loggerSet keeps calls away from both
	 * while they are still null.
	 */
	private static Boolean useJavaLogger = false;
	private static Boolean loggerSet = false;

	public static void setLogger(Logger logger) {
		javalogger = logger;
		loggerSet = true;
		useJavaLogger = true;
	}

	public static void setLogger(org.apache.log4j.Logger logger) {
		log4jlogger = logger;
		loggerSet = true;
		useJavaLogger = false;
	}

	public static void logInfo(String logMessage) {
		if (!loggerSet) {
			return;
		}
		if (useJavaLogger) {
			javalogger.log(Level.INFO, logMessage);
		} else {
			log4jlogger.info(logMessage);
		}
	}

	public static void logFatal(String logMessage) {
		if (!loggerSet) {
			return;
		}
		if (useJavaLogger) {
			javalogger.log(Level.SEVERE, logMessage);
		} else {
			log4jlogger.fatal(logMessage);
		}
	}

	public static void logFatal(String logMessage, Throwable t) {
		if (!loggerSet) {
			return;
		}
		if (useJavaLogger) {
			javalogger.log(Level.SEVERE, logMessage, t);
		} else {
			log4jlogger.fatal(logMessage, t);
		}
	}

	public static void logError(String logMessage) {
		if (!loggerSet) {
			return;
		}
		if (useJavaLogger) {
			javalogger.log(Level.WARNING, logMessage);
		} else {
			log4jlogger.error(logMessage);
		}
	}

	public static void logError(String logMessage, Throwable t) {
		if (!loggerSet) {
			return;
		}
		if (useJavaLogger) {
			javalogger.log(Level.WARNING, logMessage, t);
		} else {
			log4jlogger.error(logMessage, t);
		}
	}

}
