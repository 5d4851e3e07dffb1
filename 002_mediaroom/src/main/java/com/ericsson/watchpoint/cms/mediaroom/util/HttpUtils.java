package com.ericsson.watchpoint.cms.mediaroom.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * Wrapper for httpClient
 * 
 *
 */
public class HttpUtils {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(HttpUtils.class));

	private static final int CONNECTION_TIMEOUT = 3600000;
	private static final int SOCKET_TIMEOUT = 3600000;

	private String proxyHost = null;
	private String proxyPort = null;

	private Boolean acceptAllCerts = false;

	/**
	 * Registry of SPN account Domain
	 */
	private String domain = null;
	/**
	 * Registry of SPN account Username
	 */
	private String username = null;
	/**
	 * Registry of SPN account Password
	 */
	private String password = null;

	private HttpClient setProxy(HttpClient httpClient) throws Exception {

		if (proxyHost != null && proxyHost.trim().length() > 0 && proxyPort != null && proxyPort.trim().length() > 0) {
			HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort), "http");
			httpClient.getParams().setParameter("http.route.default-proxy", proxy);
			logger.debug("proxy set");
		}

		return httpClient;
	}

	private HttpClient getHttpClient(String url) throws Exception {
		HttpClient client = null;
		if (acceptAllCerts) {
			logger.warn("ssl.acceptAllCerts.heartbeat");
			client = trustEveryoneSslHttpClient(url);
		} else {
			client = setProxy(new DefaultHttpClient());
		}
		return setCredential(client, url);
	}

	private HttpClient setCredential(HttpClient client, String url) throws Exception {
		logger.debug("mediaroom.username.heartbeat = " + username);
		logger.debug("mediaroom.password.heartbeat = " + (password != null ? "********" : null));

		if (username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0) {

			logger.debug("mediaroom.domain.heartbeat = " + domain);

			URL targetUrl = new URL(url);

			if (client instanceof DefaultHttpClient) {
				((DefaultHttpClient) client).getCredentialsProvider().setCredentials(
						new AuthScope(targetUrl.getHost(), targetUrl.getPort(), AuthScope.ANY_REALM),
						new NTCredentials(username, password, InetAddress.getLocalHost().getHostName(), domain));
			} else {
				logger.warn("Unable to set credential for not DefaultHttpClient");
			}
		}

		return client;
	}

	private HttpClient trustEveryoneSslHttpClient(String url) throws Exception {
		try {
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = new SSLSocketFactory(new TrustStrategy() {
				public boolean isTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
					// Oh, I am easy...
					return true;
				}
			}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			registry.register(new Scheme("http", 2010, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", 2011, socketFactory));
			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);

			DefaultHttpClient client = new DefaultHttpClient(mgr, setProxy(new DefaultHttpClient()).getParams());
			return client;
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends an HTTP GET request to the specified URL.
	 * 
	 * @param url
	 *            the url to send the request to.
	 * @return String the response string for the request
	 * @throws Exception
	 */
	public String submitGetRequest(String url) throws Exception {

		HttpClient httpclient = getHttpClient(url);

		HttpGet httpget = new HttpGet(url);

		StringBuilder xmlString = new StringBuilder();

		try {

			HttpResponse response = httpclient.execute(httpget);
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

			String readLine;
			while (((readLine = br.readLine()) != null)) {
				xmlString.append(readLine);
			}

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return xmlString.toString();
	}

	/**
	 * Sends an HTTP POST request to the specified URL.
	 * 
	 * @param url
	 *            the url to send the request to.
	 * @param payloadString
	 *            this string serves as the payload to the request
	 * @return String the response string for the request
	 * @throws Exception
	 */
	public String submitPostRequest(String url, String payloadString) throws Exception {

		HttpClient httpclient = getHttpClient(url);

		httpclient = setProxy(httpclient);
		HttpPost httpPost = new HttpPost(url);
		StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8");

		httpPost.setEntity(payloadEntity);
		StringBuilder xmlString = new StringBuilder();
		try {

			HttpResponse response = httpclient.execute(httpPost);

			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

			String readLine;

			while (((readLine = br.readLine()) != null)) {
				xmlString.append(readLine);
			}

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString.toString();
	}

	/**
	 * Sends an HTTP PUT request to the specified URL.
	 * 
	 * @param url
	 *            the url to send the request to.
	 * @param payloadString
	 *            payload String
	 * @return String the response string for the request
	 * @throws Exception
	 */
	public String submitPutRequest(String url, String payloadString) throws Exception {

		HttpClient httpclient = getHttpClient(url);

		httpclient = setProxy(httpclient);
		HttpPut httpPut = new HttpPut(url);
		StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8");

		httpPut.setEntity(payloadEntity);
		StringBuilder xmlString = new StringBuilder();
		try {
			HttpResponse response = httpclient.execute(httpPut);
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
			String readLine;
			while (((readLine = br.readLine()) != null)) {
				xmlString.append(readLine);
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return xmlString.toString();
	}

	/**
	 * Sends an HTTP GET request to the specified URL.Checks for the status of
	 * http response.Returns the response XML if the status code
	 * is other than 200.
	 * 
	 * @param url
	 *            - the url to send the request to
	 * @return - If 200 is the response status code returns null else returns
	 *         String.
	 * @throws Exception
	 */
	public String submitRequestAndCheckStatusCode(String url) throws Exception {
		logDebugPropertyInfo();
		HttpClient httpclient = getHttpClient(url);
		httpclient = setProxy(httpclient);

		HttpGet httpget = new HttpGet(url);
		StringBuilder xmlString = new StringBuilder();
		try {
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				return null;
			}
			else {
				BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
				String readLine;
				while (((readLine = br.readLine()) != null)) {
					xmlString.append(readLine);
				}
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return xmlString.toString();
	}

	/**
	 * @param url
	 *            the url to send the request to.
	 * @param fileToUpload
	 *            the file to upload
	 * @param mimeType
	 *            for the file to upload
	 * @return String the response string for the request
	 * @throws Exception
	 */
	public String uploadFile(String url, File fileToUpload, String mimeType) throws Exception {

		if (!fileToUpload.exists())
			throw new Exception("File does not exist:" + fileToUpload);

		/*
		 * Creating this so that we can change head, set timeouts, etc
		 */
		StringBuilder xmlString = new StringBuilder();
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		httpclient = (DefaultHttpClient)setProxy(httpclient);

		HttpPost httppost = new HttpPost(url);

		MultipartEntity multipartEntity = new MultipartEntity();

		try {
			ContentBody contentBodyFile = new FileBody(fileToUpload, mimeType);
			multipartEntity.addPart(fileToUpload.getName(), contentBodyFile);
			httppost.setEntity(multipartEntity);
			logger.info("Executing file upload request " + httppost.getRequestLine());
			HttpResponse response = httpclient.execute(httppost);

			logger.info("File upload status:" + response.getStatusLine());

			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

			String readLine;
			while (((readLine = br.readLine()) != null)) {
				xmlString.append(readLine);
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString.toString();
	}

	/**
	 * Sends an HTTP DELETE request to the specified URL and returns the
	 * response body.
	 * 
	 * @param url
	 *            - the url to send the request to
	 * @return - Returns String.
	 * @throws Exception
	 */
	public String submitDeleteRequest(String url) throws Exception {
		HttpClient httpclient = getHttpClient(url);
		httpclient = setProxy(httpclient);

		HttpDelete httpDelete = new HttpDelete(url);
		StringBuilder xmlString = new StringBuilder();
		try {
			HttpResponse response = httpclient.execute(httpDelete);
			BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
			String readLine;
			while (((readLine = br.readLine()) != null)) {
				xmlString.append(readLine);
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return xmlString.toString();
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @return the acceptAllSslCerts
	 */
	public Boolean getAcceptAllCerts() {
		return acceptAllCerts;
	}

	/**
	 * @param acceptAllCerts
	 *            the acceptAllCerts to set
	 */
	public void setAcceptAllCerts(Boolean acceptAllCerts) {
		this.acceptAllCerts = acceptAllCerts;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	private void logDebugPropertyInfo() {
		logger.debug("proxyHost: "+proxyHost+"\tproxyPort:"+proxyPort+"\tacceptAllCerts: "+acceptAllCerts);
		logger.debug("username: "+username+"\tpassword:"+(password != null ? "********" : null)+ "\tdomain: "+domain);
	}
	
}
