/*
 * Holds the SQLite schema as string constants: one query that lists user tables, and arrays of
 * CREATE TABLE and INSERT statements that a caller runs one element at a time, in array order, to
 * build a database. createTableStatements builds the core tables and then seeds two tb_keystore
 * rows. eventTableStatements and appTableStatements add the event tables and the per-app tables.
 * fullSchemaStatements lays out every table in one set, with several tables in a narrower shape.
 * Every column is TEXT or untyped except tb_cspinstrumentation.timetaken. No statement uses IF NOT
 * EXISTS, so each set must run against a database that lacks those tables, or SQLite stops with a
 * table-already-exists error.
 */
package com.zenrivio.csp.internal.base.database;

/**
 * Has only static fields and no methods; the arrays are public and not final, so any caller can
 * swap or edit an element before running it. In tableListQuery, type='table' leaves out indexes
 * (including those SQLite builds for UNIQUE and PRIMARY KEY columns), and the two excluded names
 * are SQLite and Android bookkeeping tables. In each array the two INSERTs must stay after CREATE
 * TABLE tb_keystore. Because app_id is UNIQUE, the two seeded rows need different app_id values,
 * and running the inserts again on a filled table fails. The untyped keystore columns get no type
 * conversion, so the quoted numbers stay text.
 */
public class DatabaseScripts
{
    // Query for obtaining list of all user tables in the physical database
    public static String tableListQuery = "SELECT name FROM sqlite_master WHERE type='table'AND name != 'android_metadata' AND name != 'sqlite_sequence';";

    // create statements for the core tables, followed by the default keystore entries
    public static String[] createTableStatements =
            {
                    "CREATE TABLE tb_environment(env TEXT);",
                    "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);",
                    "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
                    "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
                    "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
                    "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",

                    "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT, PRIMARY KEY (deviceid));",
                    "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",
                    "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",
                    "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
                    "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",
                    "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
                    "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",
                    "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",
                    "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));",
                    "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('<APP_ID_1>', '<APP_KEY>','<SHARED_KEY>','<VENDOR_ID>','1000','6','1','V1') ;",
                    "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('<APP_ID_2>', '<APP_KEY>','<SHARED_KEY>','<VENDOR_ID>','1000','6','1','V1');"
            };


    /**
     * tb_events and tb_staging have the same seven columns in the same order, so an INSERT INTO
     * one table SELECT * FROM the other lines up column for column. fullSchemaStatements instead
     * builds tb_events with only the first four columns and no tb_staging, so code that writes
     * version, rawdata or eventformat needs this set. tb_eventupload has no key, so more than one
     * row per appid and eventType pair can exist. tb_telemetrystore.id is UNIQUE, so a second
     * plain INSERT with the same id fails.
     */
    public static String[] eventTableStatements = {
            "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",
            "CREATE TABLE tb_staging(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\", data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",
            "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",
            "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);"
    };

    /**
     * tb_servicediscovery and tb_policy appear here and also in createTableStatements with the
     * same columns. Without IF NOT EXISTS, running both arrays on one database fails at the second
     * creation, so a caller runs only one of them for those tables. tb_appid, tb_appData,
     * tb_cdcstore and tb_genericcachestore keep one row per UNIQUE key; writes that reuse a key
     * must update or replace. tb_appregistration, tb_cdcapps, tb_channelkeys, tb_cspeventcontext
     * and tb_devicecallback have no key and accept duplicate rows. The last two statements declare
     * PRIMARY KEY and etag, which fullSchemaStatements leaves out.
     */
    public static String[] appTableStatements =
            {
                    "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",
                    "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",
                    "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, intent_filter TEXT, methodname TEXT);",
                    "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",
                    "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);",
                    "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",
                    "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",
                    "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",
                    "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",
                    "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",
                    "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));"
            };
    // statements for full schema
    public static String[] fullSchemaStatements =
            {
                    "CREATE TABLE tb_environment(env);",
                    "CREATE TABLE tb_cspinstrumentation(apiname TEXT, timetaken INT);",
                    "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
                    "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);",
                    "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",
                    "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",
                    "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT);",
                    "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",
                    "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",
                    "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT);",
                    "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",
                    "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",
                    "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT);",
                    "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);",
                    "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, intent_filter TEXT, methodname TEXT);",
                    "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",
                    "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",
                    "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",
                    "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
                    "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT,host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT,raw_dhcpvendorname TEXT,extendedjson TEXT);",
                    "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
                    "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
                    "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",
                    "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",
                    "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",
                    "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",
                    "CREATE TABLE tb_analytics(app_id TEXT, data TEXT);",
                    "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
                    "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);",
                    "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('<APP_ID_1>', '<APP_KEY>','<SHARED_KEY>','<VENDOR_ID>','1000','6','1','V1') ;",
                    "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) VALUES('<APP_ID_2>', '<APP_KEY>','<SHARED_KEY>','<VENDOR_ID>','1000','6','1','V1');"
            };
}
