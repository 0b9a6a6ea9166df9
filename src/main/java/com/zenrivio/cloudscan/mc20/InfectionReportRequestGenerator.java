/*
 * Builds the upload request for stored infection reports. takeBatch cuts the pending list into
 * chunks. buildHeaders turns one chunk into a map of HTTP headers plus a "Body" entry holding the
 * XML. getServerConfig gives the endpoint and key used both here and by InfectionReportSender. The
 * XML is a request element with a locale attribute, then client properties (uuid, client name and
 * version, country code, affiliate id), then one app element per dat id of each report.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * Generator infection report request.
 */
final class InfectionReportRequestGenerator extends ReputationPlaceholder {

	static CloudScanManager.StringPair getServerConfig(Context context) {
		// Either half of the pair being null replaces both with the built-in values; first is the
		// URL the sender posts to, second is sent as a key header.
		CloudSettingsImpl settings = SettingsProvider.getSettings(context);
		CloudScanManager.StringPair config = null;
		if (settings != null)
			config = settings.getReportServerConfig();
		else
			config = new CloudScanManager.StringPair();
		if (config.first == null || config.second == null) {
			// if failed to fetch config load from local.
			config.first = "https://appcloud.example/det";
			config.second = "YOUR_MAC_KEY";
		}
		return config;
	}

	static HashMap<String, String> buildHeaders(Context context, List<InfectionReport> infections) {
		HashMap<String, String> requestparams = new HashMap<String, String>();

		// An empty list yields an empty map, which the sender skips. "Body" is not a real header;
		// the sender writes its value as the request body.
		if (infections != null && infections.size() > 0) {
			requestparams.put("Body", buildRequestXml(context, infections));
			requestparams.put("Content-Type", "text/xml");

			CloudScanManager.StringPair serverConfig = getServerConfig(context);
			requestparams.put("X-McAfee-DET-API", "1");
			requestparams.put("X-McAfee-DET-APINAME", "DET");
			requestparams.put("X-McAfee-MAC-Key", serverConfig.second);
		}

		return requestparams;
	}

	static List<InfectionReport> takeBatch(List<InfectionReport> reports, int batchSize) {
		List<InfectionReport> ret = null;
		// Returns null for a null or empty list or a batch size of zero or less.
		if (null == reports || reports.size() <= 0 || batchSize <= 0) {
			return ret;
		}
		// Entries are removed from the front of the caller's list. Example: 20 reports with batch
		// size 16 give 16 now and 4 on the next call, leaving the list empty.
		batchSize = batchSize > reports.size() ? reports.size() : batchSize;
		ret = new ArrayList<InfectionReport>();
		while (batchSize-- > 0) {
			ret.add(reports.remove(0));
		}
		return ret;
	}

	private static void writeReports(Context context, XmlSerializer serializer, List<InfectionReport> infections)
			throws IOException {
		// client info part
		serializer.startTag("", "prop");
		serializer.attribute("", "name", "uuid");
		serializer.text(NetworkUtils.getUuid(context));
		serializer.endTag("", "prop");

		serializer.startTag("", "prop");
		serializer.attribute("", "name", "client_name");
		serializer.text(NetworkUtils.getClientName(context));
		serializer.endTag("", "prop");

		serializer.startTag("", "prop");
		serializer.attribute("", "name", "client_ver");
		serializer.text(NetworkUtils.getClientVersion(context));
		serializer.endTag("", "prop");

		serializer.startTag("", "prop");
		serializer.attribute("", "name", "c_code");
		String c_code = CountryCodeProvider.getCountryCode(context);
		// A leading plus is dropped, so "+44" is sent as "44".
		if (c_code != null && c_code.length() > 0 && c_code.charAt(0) == '+') {
			c_code = c_code.substring(1);
		}
		serializer.text(c_code);
		serializer.endTag("", "prop");

		// Add affiliation id to request params
		serializer.startTag("", "prop");
		serializer.attribute("", "name", "aff_id");
		serializer.text((SettingsProvider.getSettings(context)).getAffiliateId());
		serializer.endTag("", "prop");

		// Stands for a missing or unparsable dat id; a negative id leaves the datId attribute out.
		int malformedId = -1;
		for (InfectionReport infection : infections) {
			String[] datIds = null;
			if (TextUtils.isEmpty(infection.datIds)) {
				datIds = new String[] { String.valueOf(malformedId) };
			} else {
				// Splits on the pipe. Trailing empty pieces are dropped, so "12|34|" gives two ids
				// and "|" gives none, which falls back to the marker value.
				datIds = Pattern.compile("\\|").split(infection.datIds);
				if (datIds == null || datIds.length <= 0) {
					datIds = new String[] { String.valueOf(malformedId) };
				}
			}

			// Each dat id produces its own app element that repeats the report's app fields, so
			// "3|7" gives two entries that differ only in datId.
			for (String strDatId : datIds) {
				int datId;
				try {
					// Non-numeric pieces, including empty ones such as the middle of "3||7",
					// become the marker value instead of failing the request.
					datId = Integer.valueOf(strDatId);
				} catch (NumberFormatException e) {
					datId = malformedId;
				}
				serializer.startTag("", "app");
				serializer.startTag("", "type");
				serializer.text(Integer.toString(infection.type));
				serializer.endTag("", "type");

				serializer.startTag("", "hash");
				serializer.text(infection.hash);
				serializer.endTag("", "hash");

				serializer.startTag("", "name");
				serializer.text(infection.name);
				serializer.endTag("", "name");

				serializer.startTag("", "size");
				serializer.text(Long.toString(infection.size));
				serializer.endTag("", "size");

				serializer.startTag("", "ver");
				serializer.text(Integer.toString(infection.versionCode));
				serializer.endTag("", "ver");

				// malware part
				serializer.startTag("", "detection");
				serializer.attribute("", "source", Integer.toString(infection.detectSource));
				serializer.attribute("", "scanType", Integer.toString(infection.scanType));
				// The two type attributes are always written, as empty strings when missing;
				// datMalwareName, datId and datVer are written only when present.
				if (!TextUtils.isEmpty(infection.malwareType)) {
					serializer.attribute("", "malwareType", infection.malwareType);
				} else {
					serializer.attribute("", "malwareType", "");
				}
				if (!TextUtils.isEmpty(infection.datMalwareType)) {
					serializer.attribute("", "datMalwareType", infection.datMalwareType);
				} else {
					serializer.attribute("", "datMalwareType", "");
				}
				if (!TextUtils.isEmpty(infection.datMalwareName)) {
					serializer.attribute("", "datMalwareName", infection.datMalwareName);
				}
				if (0 <= datId) {
					serializer.attribute("", "datId", Integer.toString(datId));
				}
				// A version stored as the text NULL, in any letter case, counts as absent.
				if (!TextUtils.isEmpty(infection.datVersion) && !infection.datVersion.equalsIgnoreCase("NULL")) {
					serializer.attribute("", "datVer", infection.datVersion);
				}

				// malwareName is preferred over datMalwareName as the element text; filterReports
				// already drops reports that have neither.
				if (!TextUtils.isEmpty(infection.malwareName)) {
					serializer.text(infection.malwareName);
				} else if (!TextUtils.isEmpty(infection.datMalwareName)) {
					serializer.text(infection.datMalwareName);
				} else {
					Log2.error("InfectionReportRequestGenerator", "no malware name found in infection report");
					serializer.text("");
				}
				serializer.endTag("", "detection");

				serializer.endTag("", "app");
			}
		}
	}

	private static String buildRequestXml(Context context, List<InfectionReport> infections) {
		// Stays null for an empty list or when serialization throws, so the Body entry can be
		// null.
		String report = null;
		if (infections != null && infections.size() > 0) {
			CloudSettingsImpl settings = SettingsProvider.getSettings(context);
			String locale = settings.getLocale();
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "request");
				serializer.attribute("", "locale", locale);
				writeReports(context, serializer, infections);
				serializer.endTag("", "request");
				serializer.endDocument();
				report = writer.toString();
			} catch (Exception e) {
				Log2.debug("InfectionReportRequestGenerator", "Exception creating request XML: ", e);
			}
		}
		return report;
	}

}
