/*
 * Works out from the CREATE statements in DatabaseScripts which tables belong to which category,
 * and answers lookups in both directions. loadTables fills the two static maps under a fair lock,
 * and each public lookup calls it first, so the maps are built on first use. Table names are
 * stored in lowercase and lookups lowercase their input. Also builds sibling file paths for
 * previous and corrupt copies.
 */
package com.zenrivio.csp.internal.base.database;

import com.zenrivio.csp.internal.base.device.DataUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBTables {

	private static ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Category to its lowercase table names, each name serving as both key and value.
	 */
	static HashMap<DBCategory, HashMap<String, String>> tablesByCategory = new HashMap<>();

	/**
	 * Lowercase table name to every category whose schema creates it, each category as both key
	 * and value.
	 */
	static HashMap<String, HashMap<DBCategory, DBCategory>> categoriesByTable = new HashMap<>();

	private static String getTableList(DBCategory category) {
		String tables = null;
		switch (category) {
			case CORE:
				tables = DataUtils2.concatStrings(DatabaseScripts.createTableStatements);
				break;
			case PP:
				tables = DataUtils2.concatStrings(DatabaseScripts.appTableStatements);
				break;
			case REPORT:
				tables = DataUtils2.concatStrings(DatabaseScripts.eventTableStatements);
				break;
		}

		return tables;
	}

	// Path to file. For instance the prev or corrupted db path.
	private static String buildSiblingPath(String path, String extension) {
		String prevDBPath = null;
		final String prevDBName = extension.concat(".db");
		if (path != null && !path.isEmpty()) {
			// Everything from the last dot on is replaced, so "/data/core.db" with "corrupt" gives
			// "/data/corecorrupt.db"; a dotless path returns null.
			int extInd = path.lastIndexOf('.');
			if (extInd >= 0) {
				prevDBPath = path.substring(0, extInd).concat(prevDBName);
			}
		}

		return prevDBPath;
	}

	public static ArrayList<DBCategory> getAllCategories() {
		ArrayList<DBCategory> list = new ArrayList<>();
		for (DBCategory cat : DBCategory.values()) {
			list.add(cat);
		}

		return list;
	}

	public static ArrayList<DBCategory> getCategoriesForTable(String table) {
		ArrayList<DBCategory> categories = new ArrayList<>();

		loadTables();

		if (table != null && !table.isEmpty()) {
			table = table.toLowerCase();
			HashMap<DBCategory, DBCategory> params = categoriesByTable.get(table);
			if (params != null && !params.isEmpty()) {
				for (DBCategory cat : params.keySet()) {
					categories.add(params.get(cat));
				}
			}

			// Enum order puts CORE before PP before REPORT, and getPrimaryCategory takes the
			// first.
			if (categories.size() >= 2) {	// No need to sort otherwise.
				Collections.sort(categories);
			}
		}

		return categories;
	}

	public static ArrayList<String> getTableNames(String category) {
		ArrayList<String> tableNames = new ArrayList<>();

		loadTables();

		if (category != null && !category.isEmpty()) {
			// Matches database file names, so "core.db" finds CORE but "core" finds nothing; the
			// null category has no map and the list stays empty.
			DBCategory cat = categoryFromName(category.toLowerCase());
			HashMap<String, String> tables = tablesByCategory.get(cat);
			if (tables != null && !tables.isEmpty()) {
				for (String table : tables.keySet()) {
					tableNames.add(table);	// In this case we can use the table names as values
												// because DBTables.loadTables ensures that it's also
												// the key.
				}
			}
		}

		return tableNames;
	}

	private static void loadTables() {
		try {
			lock.lock();

			// Once any category is loaded, the maps are not rebuilt; the lock makes concurrent
			// first calls wait instead of filling the maps twice.
			if (tablesByCategory != null && tablesByCategory.size() > 0) {
				return;
			}

			for (DBCategory category : getAllCategories()) {
				String tableslist = getTableList(category);
				if (tableslist != null && !tableslist.isEmpty()) {
					HashMap<String, Boolean> temp = DataUtils2.stringToBooleanMap(tableslist, ";");
					HashMap<String, String> tableMap = new HashMap<>();
					for (String key : temp.keySet()) {
						// Example: "CREATE TABLE tb_Users(id" matches "tb_Users(", and cutting at
						// the first '(' and lowercasing gives "tb_users"; a statement without a
						// tb_ name followed by '(' is skipped.
						Matcher tableNameMatcher = Pattern.compile("tb_\\S+(\\()", Pattern.CASE_INSENSITIVE).matcher(key);
						if (tableNameMatcher.find()) {
							String table = tableNameMatcher.group(0);	// tb_name(

							if (table != null) {
								table = table.substring(0, table.indexOf('(')).toLowerCase();
								tableMap.put(table, table);
							}
						}
					}

					tablesByCategory.put(category, tableMap);

					for (String table : tableMap.keySet()) {	// Also populate the other map.
						HashMap<DBCategory, DBCategory> categories = categoriesByTable.get(table);
						// The first category seen for a table creates its inner map; later
						// categories add to the same map.
						if (categories == null || categories.isEmpty()) {
							categories = new HashMap<>();
							categoriesByTable.put(table, categories);
							categories = categoriesByTable.get(table);
						}
						
						categories.put(category, category);
						categoriesByTable.put(table, categories);
					}
				}
			}
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Null, empty or unknown tables give CORE; a table in both PP and REPORT gives PP.
	 */
	public static DBCategory getPrimaryCategory(String table) {
		DBCategory primaryCategory = DBCategory.CORE;

		if (table != null &&
				!table.isEmpty() &&
				primaryCategory != null) {
			ArrayList<DBCategory> categories = getCategoriesForTable(table);
			if (categories != null && !categories.isEmpty()) {
				primaryCategory = categories.get(0);	// We have a sorted list of categories. The first item
														// is the primary category for this table.
			}
		}

		return primaryCategory;
	}

	public static String getPrevPath(String dbPath) {
		return buildSiblingPath(dbPath, "prev");
	}

	public static String getCorruptPath(String dbPath) {
		return buildSiblingPath(dbPath, "corrupt");
	}

	private static DBCategory categoryFromName(String name) {
		DBCategory cat = null;
		for (DBCategory test : DBCategory.values()) {
			String testName = test.getDatabaseName();
			if (testName != null &&
					!testName.isEmpty() &&
					testName.equalsIgnoreCase(name)) {
				cat = test;
				break;
			}
		}

		return cat;
	}
}
