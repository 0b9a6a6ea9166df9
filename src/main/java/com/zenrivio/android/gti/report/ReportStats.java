package com.zenrivio.android.gti.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.gti.storage.GtiConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * to report a SDK's internal stats data to GTI
 */
public class ReportStats {
	public static String PREFS_NAME = "report_stats";
	public static String KEY_TIMES = "key_times";
	public static String KEY_TOTAL_TIME= "key_total_time";
	public static String KEY_LAST_REPORT_TIME= "key_last_report_time";

	
	private Context context = null;
	private static final Object lock = new Object();
	/**
	 * This is static, so at most one report is pending across all instances.
	 */
	private static AtomicBoolean reporting = new AtomicBoolean(false);
	
	
	public ReportStats(Context context){
		this.context = context;
	}
	
	private JSONObject buildReportJson(Context context, long average){
		try{
			JSONObject o = new JSONObject();
			JSONObject o1 = new JSONObject();
			o.put("ci", RequestTool.buildDeviceInfo(context));
			o1.put("gstat", new String(Base64.encode(encodeStats(average), Base64.NO_WRAP)));
			o.put("rpt", o1);
			
			return o;
		}catch(JSONException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	private void saveLastReportTime(long time){
		synchronized(lock) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putLong(KEY_LAST_REPORT_TIME, time);
			
			e.apply();
		}
	}
	
	private void scheduleReport(long time){
		TaskExecutor.getBackgroundExecutor().execute(new ReportTask(time));
	}
	
	private void saveTimes(long times, long allTime){
		synchronized(lock) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// The read-modify-write runs under the lock. Negative arguments subtract a sent report
			// while keeping timings added meanwhile.
			long t = settings.getLong(KEY_TIMES, 0);
			long a = settings.getLong(KEY_TOTAL_TIME, 0);
			SharedPreferences.Editor e = settings.edit();
			e.putLong(KEY_TIMES, t + times);
			e.putLong(KEY_TOTAL_TIME, a + allTime);
			//the counters are back to zero after a successful report
			if((t + times) != 0){
				// This is integer division, e.g. 1250 ms over 3 lookups gives 416.
				long average = (a + allTime)/(t + times);
				GtiConfig.getInstance(context).recordLookupTime(average);
			}

			e.apply();
		}
	}
	
	private long[] loadStats(){
		long[] s = new long[3];
		
		synchronized(lock) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			s[0] = settings.getLong(KEY_TIMES, 0);
			s[1] = settings.getLong(KEY_TOTAL_TIME, 0);
			s[2] = settings.getLong(KEY_LAST_REPORT_TIME, 0);
		}
		
		return s;
	}
	
    private byte[] encodeStats(long average){
        // The layout is five bytes: the low two bytes of the average, low first, then three zeros.
        // E.g. 416 gives A0 01 00 00 00, and averages above 65535 lose their high bits.
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put((byte)average);
        bb.put((byte)(average >> 8));
        for(int i = 2; i < 5; ++i){
        	byte savedByte = 0;
            bb.put(savedByte);
        }
        
        return bb.array();
    }
	
    //record a request timing
	public void recordTiming(long timing, long serverTime){
		//store lookup times
		saveTimes(1, timing);

		//step 1: to see if reporing is running
		if(reporting.getAndSet(true)) //reporting thread is running.
			return;
		
		//step 2: to get the last report time, if it is not set yet, will use the server time as the last report time
		long lastReportTime = loadStats()[2];
		// The first call seeds the last report time with server time, so the first report waits a
		// full interval.
		if(lastReportTime == 0){
			saveLastReportTime(serverTime);
			lastReportTime = serverTime;
		}
		
		//step 3: to judge the current time to see it's beyond the report interval
		long interval = GtiConfig.getInstance(context).getReportInterval();
		// The interval is in hours, e.g. 24 gives 86,400,000 ms. The flag stays set only when a
		// task is scheduled, and that task clears it.
		if((lastReportTime + interval*60*60*1000) <= serverTime)
			scheduleReport(serverTime);
		else
			reporting.set(false);
	}
	

	/**
	 * Internal class
	 */
	class ReportTask implements Runnable{
		ReportTask(long time){
			timestamp = time;
		}
		
		@Override
		public void run() {
			//step 1: to load stored values.
			long[] stats = loadStats();
			long times = stats[0];
			long time = stats[1];
			
			//the value is invalid
			if((times == 0) || (time == 0)){
				reporting.set(false);
				
				return;
			}			
		
			long average = time/times;//get average time for lookup url
			String content = null;
			try{
				content = buildReportJson(context, average).toString();
			}catch(Exception e){
			}
			
			//step2: send report to GTI
			int respCode = 0;
			if((content != null) && ((respCode = RequestTool.sendReport(context, content)) == 200)){
				//step3: only stored last report time with success response.
				saveTimes(-times, -time);
				// The last report time advances only on HTTP 200. On failure the next recorded
				// timing tries again.
				saveLastReportTime(timestamp);
			}
			
			reporting.set(false);
		}
		
		long timestamp = 0;
	}
}
