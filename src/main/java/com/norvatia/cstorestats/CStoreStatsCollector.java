/*
 * Drives one statistics push. pushStats reads the configuration, loads the SQL templates, settles
 * the database name and node labels, fetches an access token, and then calls the query, response
 * and cache exporters in turn. Those exporters call back into importFileToReports, which uploads a
 * CSV as a multipart append import; addRowToReports posts a single row instead. The node labels
 * and the token are static fields shared by both upload methods, so pushStats must run before
 * either of them is used.
 */
package com.norvatia.cstorestats;

import com.norvatia.cstorestats.utils.AuthorizationUtil;
import com.norvatia.cstorestats.utils.SQLQueryUtil;
import com.norvatia.cstorestats.utils.StatsLogger;
import com.norvatia.cstorestats.utils.StatsProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CStoreStatsCollector {

	/**
	 * Set once at class load from the output of the hostname command. It stays empty if the
	 * command throws, and is null if the command prints nothing.
	 */
	private static final String HOSTNAME = getHostName();
	private static final String EXCLUDED_USER = "root";

	private static String clusterTag, ipStatus;
	private static String accessToken;

	private static String getHostName() {
		String hostName = "";
		try {
			Process process = Runtime.getRuntime().exec("hostname");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			hostName = bufferedReader.readLine();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			StatsLogger.logError("Error while getting host name" + e.getMessage(), e);
		}
		return hostName;
	}

	/**
	 * Asks the service for a node's status and cluster, keyed by the local host name from
	 * InetAddress rather than HOSTNAME. Returns the body on status 200 and null otherwise. The URL
	 * is built by concatenation, so the service URL must end with a slash.
	 */
	private static String getServerInfo() throws Exception {
		String cstoreIp = InetAddress.getLocalHost().getHostName();
		String urlParameters = "?cstore_ip=" + cstoreIp;
		String serviceUrl = StatsProperties.INSTANCE.getCStoreServiceUrl();
		HttpGet get = new HttpGet(serviceUrl + "api/cstoreipgetvip" + urlParameters);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(get);
		switch (response.getStatusLine().getStatusCode()) {
			case 200:
				String fetchedValue = EntityUtils.toString(response.getEntity());
				client.getConnectionManager().shutdown();
				return fetchedValue;
			default:
				client.getConnectionManager().shutdown();
				StatsLogger.logError("Error while fetching node info from service");
				return null;
		}
	}

	/**
	 * Any failure leaves the fallback labels in place of the service values, including a null
	 * reply, a missing key or a network error.
	 */
	private static void setNodeInfo() {
		try {
			JSONObject serverInfo = new JSONObject(getServerInfo());
			ipStatus = serverInfo.getString("ip_status");
			clusterTag = serverInfo.getString("cluster_tag");
		} catch (Exception e) {
			ipStatus = "UNKNOWNS";
			clusterTag = "UNKNOWN_CLUSTER";
			StatsLogger.logFatal("Couldn't retrieve node's status from cstore service \n" + e.getMessage(), e);
		}
	}

	/**
	 * Requests an append import into an existing table. A non-200 reply is only logged. Exceptions
	 * thrown while executing the request propagate to the exporter, which catches them.
	 */
	public static void importFileToReports(String dbName, String table, File file) throws Exception {
		String reportsUrl = StatsProperties.INSTANCE.getReportsUrl();
		String importUrl = reportsUrl + dbName + "/" + table
				+ "?ZOHO_ACTION=IMPORT&ZOHO_IMPORT_TYPE=APPEND&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_CREATE_TABLE=FALSE&ZOHO_AUTO_IDENTIFY=FALSE&ZOHO_DELIMITER=0&ZOHO_QUOTED=2&ZOHO_ON_IMPORT_ERROR=ABORT&ZOHO_API_VERSION=1.0";

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(importUrl);

		FileBody ZOHO_FILE = new FileBody(file);

		MultipartEntity entity = new MultipartEntity();

		entity.addPart("ZOHO_FILE", ZOHO_FILE);

		post.setEntity(entity);
		post.addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
		HttpResponse response = client.execute(post);

		if (response.getStatusLine().getStatusCode() != 200) {
			String responseBody = EntityUtils.toString(response.getEntity());
			StatsLogger.logError("Stats push to " + table + " failed : " + responseBody);
		}
		client.getConnectionManager().shutdown();

	}

	/**
	 * rowParams is appended verbatim, so the caller must start it with & and URL-encode it.
	 * ipStatus and clusterTag must already be set, since URLEncoder.encode throws on null.
	 */
	public static void addRowToReports(String dbName, String table, String rowParams) throws Exception {
		String reportsUrl = StatsProperties.INSTANCE.getReportsUrl();
		String rowAddUrl = reportsUrl + dbName + "/" + table
				+ "?ZOHO_ACTION=ADDROW&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&hostName="
				+ HOSTNAME + "&ipStatus=" + URLEncoder.encode(ipStatus, "UTF-8") + "&clusterTag="
				+ URLEncoder.encode(clusterTag, "UTF-8") + rowParams;

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(rowAddUrl);

		post.addHeader("Authorization", "Zoho-oauthtoken " + accessToken);

		HttpResponse response = client.execute(post);
		if (response.getStatusLine().getStatusCode() != 200) {
			String responseBody = EntityUtils.toString(response.getEntity());
			StatsLogger.logError("Adding row to " + table + " failed : " + responseBody);
		}
		client.getConnectionManager().shutdown();

	}



	public static void pushStats() {
		String dbName = null;
		String reportsUrl = StatsProperties.INSTANCE.getReportsUrl();
		if (reportsUrl == null) {
			StatsLogger.logError("Reports push aborted - possibly due to invalid dcType input");
			return;
		}
		try {
			String productName = StatsProperties.INSTANCE.getProductName();
			productName = productName.toLowerCase();

			SQLQueryUtil.loadQueryMap();

			// For example, product name Desk gives dbName deskStats, cluster tag desk cluster and
			// status desk node. crm instead fetches its labels from the service and uses
			// cstoreStats.
			dbName = productName + "Stats";
			clusterTag = productName + " cluster";
			ipStatus = productName + " node";

			if(productName.equals("crm")) {
				setNodeInfo();
				dbName = "cstoreStats";
			}
			accessToken = AuthorizationUtil.INSTANCE.getAccessToken();
		} catch (Exception e) {
			StatsLogger.logError("Stats properties not initialized properly!" + e.getMessage(), e);
		}

		CStoreQueryStats.INSTANCE.push(dbName, HOSTNAME, clusterTag, ipStatus, EXCLUDED_USER);

		CStoreResponseStats.INSTANCE.push(dbName, HOSTNAME, clusterTag, ipStatus);

		CStoreQueryCacheStats.INSTANCE.push(dbName, HOSTNAME, clusterTag, ipStatus);

	}

}
