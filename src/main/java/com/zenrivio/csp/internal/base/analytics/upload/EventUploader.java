/*
 * Groups raw-format analytics events into upload requests. buildBatches checks its inputs and the
 * client id from BasicEnrollment, then builds one header map shared across batches. It walks the
 * events and joins each event's raw data as a line. It starts a new batch when the running size
 * would pass settings.getRetry(). addBatch gives every batch its own copy of the headers plus an
 * event count and format, and sets the payload, row ids and content type.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventConfig;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.enrollment.basic.BasicEnrollment;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event Uploder is responsible to take list of events and build it in
 * request objects that will be sent to upload endpoint.
 */
public class EventUploader {

	/**
	 * Fields are set once in the constructor and read by buildBatches and addBatch.
	 */
	Context context;
	EventConfig settings;
	String appId;
	String eventType;
	String sourceId;
	private final String tag = EventUploader.class.getSimpleName();
	
	public EventUploader(Context context,EventConfig settings,String sourceId, String appId, String eventType) {
		this.context = context;
		this.settings = settings;
		this.sourceId = sourceId;
		this.eventType = eventType;
		this.appId = appId;
	}

	/**
	 * Returns null when the list is null or empty, appId or eventType is blank, or no client id is
	 * found. If none of the events is raw with data, it returns an empty list.
	 */
	public ArrayList<UploadRequest> buildBatches(ArrayList<AnalyticsEvent> events) {
		ArrayList<UploadRequest> batches = null;
		
		if(events !=null && !events.isEmpty() && DataUtils2.isNonBlank(appId) && DataUtils2.isNonBlank(eventType)) {
			String sourceAppId = "YOUR_CSP_APP_ID";
			// getDeviceIdFetcher builds a BasicEnrollment with a fixed app id and true, whatever
			// arguments it receives.
			BasicEnrollment deviceIdFetcher = getDeviceIdFetcher(context, sourceAppId, true);
			String deviceId = deviceIdFetcher.getClientId();
			if(!DataUtils2.isNonBlank(deviceId)){
				LogManager.error(tag, "Device id could not be fetched for setting to event upload header");
			} else {
				batches = new ArrayList<UploadRequest>();

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("CSP-EventType", eventType);
				if(settings.getQueueList() != null && !settings.getQueueList().isEmpty()) {
					for(String queueItem:settings.getQueueList()) {
						// The match ignores case, and repeated "sourceid" items just put the same
						// value again.
						if("sourceid".equalsIgnoreCase(queueItem)) {
							headers.put("sourceid", sourceId);
						}
					}
				}
				headers.put("policy_id", settings.getName());
				// Collects the component of each event in the current batch; addBatch copies it
				// into the batch's row ids.
				ArrayList<String> sent_event_ids = new ArrayList<String>();
				String component;
				String rowParam;
				
				int count = 0;
				long size = 0;

				String payload = "";
				
				String fieldNames = null;
				String storageCode = null;
				String rawVersion = null;
				
				for (AnalyticsEvent event:events) {
					if (event != null && event.getFormat() == EventFormat.raw && event.getRawData() != null && !event.getRawData().isEmpty()) {
						rowParam = null;
						
						
						// Each of these three headers is taken from the first raw event that has a
						// non-empty value. Batches emitted before that event reach addBatch
						// without it.
						if(fieldNames==null || fieldNames.isEmpty()) {
							rowParam = event.getParam("fieldnames");
							if(rowParam != null && !rowParam.isEmpty()){
								fieldNames = rowParam;
								headers.put("fieldnames", rowParam);
							}
						}
						
						if(storageCode==null || storageCode.isEmpty()) {
							rowParam = event.getParam("storage_code");
							if(rowParam != null && !rowParam.isEmpty()){
								storageCode = rowParam;
								headers.put("storage_code", rowParam);
							}
						}
						if(rawVersion==null || rawVersion.isEmpty()) {
							rowParam = event.getParam("rawversion");
							if(rowParam != null && !rowParam.isEmpty()){
								rawVersion = rowParam;
								headers.put("rawversion", rowParam);
							}
						}
						
						size = event.getSize();
						// count holds the summed sizes in the current batch. With a limit of 100
						// and sizes 60, 50, 30: 60 fits; 60+50=110 > 100 flushes a one-event
						// batch; 50+30=80 fits, and the end flushes a two-event batch. Because
						// count must be positive, an event larger than the limit still goes alone
						// in its own batch.
						if(count > 0 && (count + size) > settings.getRetry()){
							addBatch(headers, sent_event_ids, payload, batches);
							// Must follow addBatch, which has already copied the ids; the same
							// list is reused for the next batch.
							sent_event_ids.clear();
							payload = "";
							count = 0;
						}

						component = event.getComponent();
						
						sent_event_ids.add(component);

						//Add line break at the end
						payload = payload + event.getRawData() + "\n";
						count = (int) (count + size);
					}	
				}

				// Emits the last partial batch; skipped when no raw event was seen.
				if(!sent_event_ids.isEmpty()){
					addBatch(headers, sent_event_ids, payload, batches);
				}
			}	
		}
		
		return batches;

	}
	
	private void addBatch(HashMap<String, String> headers, ArrayList<String> sent_event_ids, String payload, ArrayList<UploadRequest> batches){
		UploadRequest batch = createBatch();
		batch.setAppId(appId);
		batch.setEventType(eventType);
		
		if(headers==null)
			headers = new HashMap<String,String>();
		
		// Copies the map so the event-count header of one batch does not carry into the shared map
		// used for later batches.
		headers = new HashMap<String,String>(headers);
		headers.put("event-count" , String.valueOf(sent_event_ids.size()));
		headers.put("csp-eventformat", "raw");
		
		batch.setHeaders(headers);
		// The joined newline-separated raw data is what is stored here.
		batch.setEndpoint(payload);
		
		batch.setRowIds((sent_event_ids != null)?(new ArrayList<String>(sent_event_ids)):(new ArrayList<String>()));
		batch.setContentType("application/text");
		
		batches.add(batch);
	}


	public UploadRequest createBatch() {
		return new UploadRequest();
	}
	
	public BasicEnrollment getDeviceIdFetcher(Context context, String sourceAppId, Boolean sendOnWifi){
		return new BasicEnrollment(context,"YOUR_CSP_APP_ID",true);
	}
	
}
