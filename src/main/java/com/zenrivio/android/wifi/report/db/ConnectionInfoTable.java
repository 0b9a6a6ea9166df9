/*
 * Holds fixed SQL strings for the connection_Info table: a delete-all statement, a row count, the
 * column projection used by queryConnections, and drop statements for the table, its trigger and
 * an index.
 */
package com.zenrivio.android.wifi.report.db;

/**
 * Defines the table layout for wifi connections.
 * 
 */
public final class ConnectionInfoTable {

	protected static final String deleteSql = String.format("DELETE FROM %s",
			"connection_Info");

	protected static final String countSql = String.format(
			"SELECT COUNT(*) AS TOTAL FROM %s",
			"connection_Info");
	/**
	 * queryConnections reads these back into a ConnectionModel, mapping connection_id to the end
	 * time and bssid to the app name, the same mapping insertConnectionModel writes.
	 */
	protected static final String[] columns = new String[] {
			"connection_id",
			"bssid",
			"connect_app",
			"connect_app_ver",
			"connect_time",
			"stay_time" };

	protected static final String dropTableSql = String.format(
			"DROP TABLE IF EXISTS %s",
			"connection_Info");
	protected static final String dropTriggerSql = String.format(
			"DROP TRIGGER IF EXISTS %s","mfe_tg_connection_Info");
	
	protected static final String dropIndexSql = String.format(
            "DROP INDEX IF EXISTS %s",
            "idx_connection_Info");

}
