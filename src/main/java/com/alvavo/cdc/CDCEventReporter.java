/*
 * Builds CSP event JSON for exception, log and generic app events and hands it to CSPUtility for
 * reporting. Each builder stamps in the CSP application id from ConfigManager. reportTypedEvent
 * picks a builder by event type, while reportEvent sends JSON the caller has already built.
 */
package com.alvavo.cdc;

import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask.EventType;
import com.alvavo.csp.reportevent.GenAppEvent;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.wsstorage.ConfigManager;

public class CDCEventReporter {
	private static String buildGenAppEventJson(Context context, String sender){
			return new GenAppEvent().toJSONString(context, ConfigManager.getInstance(context).getCspApplicationId(), sender);
		}
	
	private static String buildLogEventJson(Context ctx, String taxonomy, String severity){
		return new LoggingEvent().toJSONString(ctx, ConfigManager.getInstance(ctx).getCspApplicationId(), 
				taxonomy, severity, EventType.log.name(), "Log", "");				
	}
	
	private static String buildExceptionEventJson(Context ctx, String taxonomy, String severity, String category, String additionalInfo, String message){
		return new LoggingEvent().toJSONString(ctx, ConfigManager.getInstance(ctx).getCspApplicationId(), 
				taxonomy, severity, category, EventType.exception.name(), "Exception", additionalInfo, message);				
	}
	
	/**
	 * The type argument is ignored; the JSON string goes out unchanged.
	 */
	public static void reportEvent(final Context ctx,EventType type,String jsonString) {
			CSPUtility.invokeReportEvent(ctx, jsonString);
		}
	
	public static void reportTypedEvent(final Context ctx,EventType type, String taxonomy,
			 String severity, String category, String additionalInfo, String message){
			// Any type other than exception, log or genappevent falls through, and nothing is
			// reported.
			if(type.equals(EventType.exception)){				
				CSPUtility.invokeReportEvent(ctx, buildExceptionEventJson(ctx, taxonomy, severity,  category, additionalInfo, message));			
			}else if(type.equals(EventType.log)){				
				CSPUtility.invokeReportEvent(ctx, buildLogEventJson(ctx, taxonomy, severity));
			}else if(type.equals(EventType.genappevent)){				
				// For generic app events the taxonomy argument is passed as the sender. Severity,
				// category, additionalInfo and message are unused.
				CSPUtility.invokeReportEvent(ctx, buildGenAppEventJson(ctx, taxonomy));				
			}	
	}
}
