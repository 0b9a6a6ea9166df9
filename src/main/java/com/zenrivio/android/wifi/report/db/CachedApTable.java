/*
 * Holds fixed SQL strings for the cached_ap table: a delete-all statement, a row count, the column
 * projection read back by queries, and drop statements for the table, its pruning trigger and its
 * bssid index.
 */
package com.zenrivio.android.wifi.report.db;

/**
 * Defines the table layout for wifi access points.
 * 
 */
final class CachedApTable {

	static final String deleteSql = String.format("DELETE FROM %s",
			"cached_ap");

	protected static final String countSql = String.format(
			"SELECT COUNT(*) AS TOTAL FROM %s",
			"cached_ap");
	/**
	 * This is the projection queryApModel requests, so _id, nearby, times and the timestamp
	 * columns are not returned by that query.
	 */
	protected static final String columns[] = new String[] {
			"bssid", 
			"configuration",
		    "location",
		 	"network", 
		 	"web_info"
		};
	protected static final String dropTableSql = String.format(
			"DROP TABLE IF EXISTS %s", "cached_ap");
	protected static final String dropTriggerSql = String.format(
			"DROP TRIGGER IF EXISTS %s",
			"mfe_tg_cached_ap");
	
	protected static final String dropIndexSql = String.format(
            "DROP INDEX IF EXISTS %s",
            "idx_cached_ap");

}
