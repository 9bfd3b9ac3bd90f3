/*
 * Makes a log4j logger usable as a java.util.logging Logger. Log calls and level checks are turned
 * into log4j levels and passed on, and getLevel maps back the other way. The mapping loses detail:
 * CONFIG and FINE both become DEBUG, and DEBUG comes back as FINE.
 */
package com.ibm.streamsx.document.extract.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log4jAdapter extends Logger {

	private org.apache.log4j.Logger l4jLogger;

	public Log4jAdapter(org.apache.log4j.Logger logger) {

		super("Log4jAdapter_" + logger.toString(), null );
		l4jLogger = logger;
	}

	/**
	 * Levels are matched by identity, so only the standard constants map; a custom level, FINER or
	 * FINEST falls through to TRACE.
	 */
	private org.apache.log4j.Level legacyLevel( Level level ){

		return level == Level.ALL ? org.apache.log4j.Level.ALL :
			level == Level.OFF ? org.apache.log4j.Level.OFF :
			level == Level.SEVERE ? org.apache.log4j.Level.ERROR :
			level == Level.WARNING ? org.apache.log4j.Level.WARN :
			level == Level.INFO ? org.apache.log4j.Level.INFO :
			level == Level.CONFIG ? org.apache.log4j.Level.DEBUG :
			level == Level.FINE ? org.apache.log4j.Level.DEBUG : org.apache.log4j.Level.TRACE;
	}
	
	@Override
	public void log(LogRecord record) {
		// Only the level and message reach log4j; the record's parameters and thrown exception are
		// dropped.
		l4jLogger.log( legacyLevel( record.getLevel()), record.getMessage() );
	}
	
	@Override
	public void log(java.util.logging.Level level, String msg) {

		l4jLogger.log( legacyLevel(level ), msg );
	}

	
	@Override
	public boolean isLoggable( Level level){

		return l4jLogger.isEnabledFor( legacyLevel(level) );
	}
	
	@Override
	public java.util.logging.Level getLevel(){
		// If log4j gives a null level, as it does when none is set on this logger, nothing matches
		// and the result is FINER.
		org.apache.log4j.Level p = l4jLogger.getLevel();

		return p == org.apache.log4j.Level.ALL ? Level.ALL :
			p == org.apache.log4j.Level.OFF ? Level.OFF :
			p == org.apache.log4j.Level.ERROR ? Level.SEVERE :
			p == org.apache.log4j.Level.FATAL ? Level.SEVERE :
			p == org.apache.log4j.Level.WARN ? Level.WARNING :
			p == org.apache.log4j.Level.INFO ? Level.INFO :
			p == org.apache.log4j.Level.DEBUG ? Level.FINE : Level.FINER;
	}
	
}
