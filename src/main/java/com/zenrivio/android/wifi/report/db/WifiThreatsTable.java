/*
 * Holds fixed SQL strings for the wifi_threats table: a delete-all statement, the column
 * projection queryThreats requests, and drop statements for the table, its pruning trigger and its
 * connect_id index.
 */
package com.zenrivio.android.wifi.report.db;

public final class WifiThreatsTable {
    protected static final String deleteSql = String.format("DELETE FROM %s",
            "wifi_threats");
    
	protected static final String[] columns = new String[] {
			"connect_id",
			"threat_type",
			"event_time",
			"threat_data",
			"user_action" };

	protected static final String dropTableSql = String.format(
			"DROP TABLE IF EXISTS %s",
			"wifi_threats");
	protected static final String dropTriggerSql = String.format(
			"DROP TRIGGER IF EXISTS %s",
			"mfe_tg_wifi_threats");
	
	protected static final String dropIndexSql = String.format(
            "DROP INDEX IF EXISTS %s",
            "idx_wifi_threats"); 

}
