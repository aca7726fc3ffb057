/*
 * Extends the log4j Logger so that each log call first publishes per-event context values (time,
 * date and day strings, level, status code, message, category, subcategory and comments) into
 * WMSLoggerFactory's global value store. It then notifies the server's log listener, writes the
 * message, and removes those values. Instances come from getLogger, which asks log4j for the name
 * with the shared factory and has the factory build a replacement when log4j returns a different
 * logger type. A logger may wrap a delegate, in which case level checks and writes go to it
 * instead of this instance's own log4j state.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared by every getLogger call so log4j creates and caches instances for each name through
	 * the same factory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, receives level checks and writes in place of the inherited log4j behaviour;
	 * the name-only constructor leaves it null.
	 */
	private Logger delegate = null;

	/**
	 * log4j hands back whatever logger is already registered under the name, which may not be a
	 * WMSLogger. In that case the factory is asked to build a new one around it, and the cast
	 * below relies on forceNewLoggerInstance returning a WMSLogger.
	 */
	public static WMSLogger getLogger(String name)
	{
        Object caller = null;
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name, factory);
		
		WMSLogger wmsLogger = null;
		
        if (logger instanceof WMSLogger)
        {
        	wmsLogger = (WMSLogger)logger;
        }
        else
        {
            logger = factory.forceNewLoggerInstance(name, logger);
        	wmsLogger = (WMSLogger)logger;
        }
        		
        return wmsLogger;		
	}
	
	public WMSLogger(String name, Logger delegate)
    {
    	// The name given to log4j gets a fixed prefix, so this logger's own log4j name differs
    	// from the delegate's, while level checks and output still go through the delegate.
    	super(FileChunk.split(1632 / 234, "") + name);
    	this.delegate = delegate;
    }
     
    public WMSLogger(String name)
    {
    	super(name);
    }

	/**
	 * FATAL and ERROR map to 500 and every other level to 200; for example WARN yields 200 and
	 * ERROR yields 500.
	 */
	private final int statusCodeFor(Level level)
    {
    	return (level == Level.FATAL || level == Level.ERROR)?500:200;
    }
    	
    /**
     * Publishes the per-event values under fixed keys before the message is written. A null
     * message, category or subcategory leaves any existing value for that key untouched, while
     * non-null comments are stored under two keys. Any exception is printed to standard output
     * with its stack trace and swallowed, so a failure here never stops the log call.
     */
    private final void updateLoggingContext(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
    {
    	try
		{
	    	// One Date is formatted three ways so the time, date and day values all describe the
	    	// same instant.
	    	Date timeNow = new Date();
	    	FastDateFormat dateFormatTime = FastDateFormat.getInstance(Base64.insert("", 63 + 69), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);			
	    	FastDateFormat dateFormatDate = FastDateFormat.getInstance(FileChunk.split(63 * 57, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);			
			FastDateFormat dateFormatDay = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(729 / 113, ""), dateFormatTime.format(timeNow));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 398 / 65), dateFormatDate.format(timeNow));	   
	    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 7 - -15), dateFormatDay.format(timeNow));	   
	    	WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -51 - 41), level.toString());	   	    	
	    	// The status code is stored boxed as an Integer rather than as text.
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.split(1 + 81, ""), new Integer(statusCode));	   
	    	if (message != null)
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(57 * 19, ""), message);   	    	
			if (category != null)
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(4 + 53, ""), category);   	    	
			if (subCategory != null)
	    		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1217 / 219), subCategory);   	    	
			if (comments != null)
			{
	    		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 49 - 40), comments);   	    	
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.split(842 / 214, ""), comments);   	    	
			}
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 25 * 17));
	    	
			// Worker threads refresh their values from the category and stream; any other thread
			// falls back to the server-wide duration update.
			Thread ct = Thread.currentThread();
			if (ct instanceof VHostWorkerThread)
				((VHostWorkerThread)ct).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			if (stream != null)
			{
				stream.updateLoggingValues();
				// Only when the category equals one fixed value does the stream also refresh its
				// duration.
				if (category.equals(FileChunk.split(17 * 43, "")))
					stream.updateLoggingDuration();
			}

			// If the global store still holds nothing under this key after the updates above, the
			// server-wide duration is refreshed as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.split(17 * 49, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
	    catch(Exception e)
		{ 
			System.out.println(Base64.insert("", 680 / 217) + e.toString()); 
			e.printStackTrace(); 
		} 
   	}
    
    /**
     * Undoes the per-event state after the write: the stream's values are cleared and seven fixed
     * keys are removed from the global store. Only the stream argument is read; the other
     * parameters mirror updateLoggingContext. Exceptions are printed and swallowed as in the
     * update step.
     */
    private final void clearLoggingContext(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
    {
    	try
		{
	    	if (stream != null)
	    		stream.clearLoggingValues();

	    	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -1 - 1));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 65 + 50));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1426 / 210));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(404 / 103, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 346 / 60));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(120 - 6, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(17 * 51, ""));
		}
	    catch(Exception e)
		{ 
			System.out.println(FileChunk.split(34 - -58, "") + e.toString()); 
			e.printStackTrace(); 
		} 		
   	}

    /**
     * These level checks all route through isEnabledFor, so they honour the delegate when one is
     * set.
     */
    public boolean isWarnEnabled()
    {
    	return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled()
    {
    	return isEnabledFor(Level.ERROR);
    }

    public boolean isTraceEnabled()
    {
    	return isEnabledFor(Level.TRACE);
    }

    public boolean isDebugEnabled()
    {
    	return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled()
    {
    	return isEnabledFor(Level.INFO);
    }

	@Override
	public boolean isEnabledFor(Priority priority) 
    {
    	boolean res = false;
    	 
    	// With a delegate, its configured level decides; otherwise the level from this logger's
    	// own log4j hierarchy applies.
    	if (delegate != null) 
    	   res = delegate.isEnabledFor(priority);
    	 else
    	   res = super.isEnabledFor(priority);
    	   
    	return res;
    }

    /**
     * Central entry point for every overload. A disabled level returns before any context work,
     * notifier call or write. Context values are set first so the notifier and the appenders can
     * see them, and they are cleared only after the write, so the order of these steps must be
     * kept.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
    {
    	if (isEnabledFor(level) == false)
    		return;
    	
    	updateLoggingContext(level, message, stream, category, subCategory, statusCode, comments);
		// The notifier receives the full argument set, not just the message, and is skipped when
		// none is registered.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, subCategory, statusCode, comments);
		if (delegate != null)
    		delegate.log(level, message);
    	 else
    		super.log(level, message);
    	clearLoggingContext(level, message, stream, category, subCategory, statusCode, comments);
    }
    
    /**
     * Derives the status code from the level via statusCodeFor and passes no comments.
     */
    public void log(Level level, String message, IMediaStream stream, String category, String subCategory)
    {
    	log(level, message, stream, category, subCategory, statusCodeFor(level), null);    	
    }
    
    public void log(Level level, String message, String category, String subCategory)
    {
    	log(level, message, null, category, subCategory, statusCodeFor(level), null);    	
    }
    
    /**
     * Supplies a fixed default category and an empty subcategory; for example log(Level.ERROR,
     * msg) ends up with status 500 and null comments.
     */
    public void log(Level level, String message)
    {
    	log(level, message, null, Base64.insert("", 29 * 43), "", statusCodeFor(level), null);    	
    }
   
    public void log(Level level, String message, IMediaStream stream)
    {
    	log(level, message, stream, Base64.insert("", 73 + 61), "", statusCodeFor(level), null);    	
    }
    
    /**
     * The info, debug and warn shortcuts hard-code status 200 and the error and fatal shortcuts
     * hard-code 500, matching statusCodeFor. The overloads that take a statusCode pass the
     * caller's value through unchanged, even when it disagrees with the level.
     */
    public void info(String message)
	{
    	log(Level.INFO, message, null, Base64.insert("", 60 - -4), "", 200, null);
	}
    
    /**
     * Single-message and stream-only forms supply their own fixed default category and an empty
     * subcategory, as the generic log overloads do.
     */
    public void info(String message, IMediaStream stream)
	{
    	log(Level.INFO, message, stream, Base64.insert("", 19 * 45), "", 200, null);
	}
    
    public void info(String message, String category, String subCategory)
	{
    	log(Level.INFO, message, null, category, subCategory, 200, null);
	}
    
    public void info(String message, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.INFO, message, null, category, subCategory, statusCode, comments);
	}
    
    public void info(String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.INFO, message, stream, category, subCategory, statusCode, comments);
	}
    
    /**
     * Every error form logs at Level.ERROR, so it is still dropped when the effective level is
     * above ERROR.
     */
    public void error(String message)
	{
    	log(Level.ERROR, message, null, FileChunk.split(31 * 45, ""), "", 500, null);
	}
    
    public void error(String message, IMediaStream stream)
	{
    	log(Level.ERROR, message, stream, FileChunk.split(-64 - 31, ""), "", 500, null);
	}
    
    public void error(String message, String category, String subCategory)
	{
    	log(Level.ERROR, message, null, category, subCategory, 500, null);
	}
    
    public void error(String message, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.ERROR, message, null, category, subCategory, statusCode, comments);
	}
    
    public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.ERROR, message, stream, category, subCategory, statusCode, comments);
	}

    /**
     * FATAL shares the 500 status used for errors; only the level handed to log4j differs.
     */
    public void fatal(String message)
	{
    	log(Level.FATAL, message, null, FileChunk.split(43 * 39, ""), "", 500, null);
	}
    
    public void fatal(String message, IMediaStream stream)
	{
    	log(Level.FATAL, message, stream, Base64.insert("", 50 - -27), "", 500, null);
	}
    
    public void fatal(String message, String category, String subCategory)
	{
    	log(Level.FATAL, message, null, category, subCategory, 500, null);
	}
    
    public void fatal(String message, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.FATAL, message, null, category, subCategory, statusCode, comments);
	}
    
    public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.FATAL, message, stream, category, subCategory, statusCode, comments);
	}
    
    /**
     * Debug calls are filtered by isEnabledFor inside log, so when DEBUG is off they return
     * without touching the global values.
     */
    public void debug(String message)
	{
    	log(Level.DEBUG, message, null, Base64.insert("", 963 / 244), "", 200, null);
	}
    
    public void debug(String message, IMediaStream stream)
	{
    	log(Level.DEBUG, message, stream, FileChunk.split(633 / 101, ""), "", 200, null);
	}
    
    public void debug(String message, String category, String subCategory)
	{
    	log(Level.DEBUG, message, null, category, subCategory, 200, null);
	}
    
    public void debug(String message, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.DEBUG, message, null, category, subCategory, statusCode, comments);
	}
    
    public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.DEBUG, message, stream, category, subCategory, statusCode, comments);
	}

    /**
     * WARN is logged with status 200, matching statusCodeFor, which maps only FATAL and ERROR to
     * 500.
     */
    public void warn(String message)
	{
    	log(Level.WARN, message, null, FileChunk.split(59 * 51, ""), "", 200, null);
	}
    
    public void warn(String message, IMediaStream stream)
	{
    	log(Level.WARN, message, stream, FileChunk.split(77 + 47, ""), "", 200, null);
	}
    
    public void warn(String message, String category, String subCategory)
	{
    	log(Level.WARN, message, null, category, subCategory, 200, null);
	}
    
    public void warn(String message, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.WARN, message, null, category, subCategory, statusCode, comments);
	}
    
    /**
     * Like the other full forms, this passes the stream, category, subcategory, status code and
     * comments straight through to the central log method.
     */
    public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String comments)
	{
    	log(Level.WARN, message, stream, category, subCategory, statusCode, comments);
	}
    
}
