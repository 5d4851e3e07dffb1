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
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * 
 * @apidocumentation Utility to support HTTP File Upload capabilities, Submit Http Request
 * 
 */

public class HttpUtils {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(HttpUtils.class));
	

	private static final int CONNECTION_TIMEOUT = 60 * 60 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 60 * 1000;
	   // heartbeat has its own timeout values so it will not be impacted by either 
    // CONNECTION_OR SOCKET
	private static final int HB_CONNECTION_TIMEOUT = 10000;
	private static final int HB_SOCKET_TIMEOUT = 10000;
		
	private String proxyHost = null;
	private String proxyPort = null ;
	private Boolean acceptAllCerts = false; 
	
	private String domain = null;
	private String username = null;
	private String password = null;
	
	//===========================
	// Private methods
	//===========================
	
	/*
	 * Internal method to set the proxy if set in Configuration 
	 */
	private HttpClient setProxy(HttpClient httpClient) throws Exception {
		
		if (proxyHost != null && proxyHost.trim().length() > 0 
				&& this.proxyPort != null && this.proxyPort.trim().length() > 0
				) {
			HttpHost proxy = new HttpHost(this.proxyHost, Integer.valueOf(this.proxyPort), "http");
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			logger.debug("proxy set");
		}
		return httpClient;
	}

	/*
	 * Internal method to get HTTP Client for 
	 * 		HTTPS with unsecured access (no certificate) or 
	 * 		HTTPS secured access or
	 * 		HTTP
	 * 
	 */
	private HttpClient getHttpClient(String httpUrl) throws Exception{
		
		HttpClient httpClient = null;
		if (this.acceptAllCerts) { 
			logger.warn("ssl.acceptAllCerts.heartbeat");
			httpClient = trustEveryoneSslHttpClient(httpUrl);
		}else{
			httpClient = setProxy(new DefaultHttpClient());
		}
		
		return setCredential(httpClient,httpUrl);
		
	}

	/*
	 * Internal method to set the credential into the HTTP client if provided
	 */
	private HttpClient setCredential(HttpClient httpClient,String httpUrl) throws Exception {
		//set credential
		logger.debug("mediaroom.username.heartbeat = " + this.username);
		logger.debug("mediaroom.password.heartbeat = " + (this.password == null ? null : "******"));
		if (this.username != null && this.username.trim().length() > 0
				&& this.password != null && this.password.trim().length() > 0)  {
			logger.debug("mediaroom.domain.heartbeat = " + this.domain);
			URL targetUrl = new URL(httpUrl);
			if (httpClient instanceof DefaultHttpClient) {
				((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(
				        new AuthScope(targetUrl.getHost(), targetUrl.getPort(), AuthScope.ANY_REALM),
				        new NTCredentials(this.username, this.password, 
				        		InetAddress.getLocalHost().getHostName(), this.domain));
			}else {
				logger.warn("Unable to set credential for not DefaultHttpClient");
			}
		}	
		
		
		return httpClient;
}
	/*
	 * Internal method to set the HTTPS Client when no certificate we don't care about trust.
	 * 
	 */
	private HttpClient trustEveryoneSslHttpClient(String httpUrl) throws Exception {
		try {
		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    SSLSocketFactory sslSocketFactory = new SSLSocketFactory(
		        new TrustStrategy() {
		            @Override
		            public boolean isTrusted(
		                    final X509Certificate[] chain, 
		                    String authType) throws CertificateException {
		                return true;
		            }
		        },
		        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			// http scheme
			schemeRegistry.register(
		            new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		    // https scheme
		    schemeRegistry.register(
		            new Scheme("https", 443, sslSocketFactory));
		    ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(schemeRegistry);
		    DefaultHttpClient httpClient = new DefaultHttpClient(
		        mgr, 
		        setProxy(new DefaultHttpClient()).getParams()
		    );
	
		    //set credential
			if (this.username != null && this.username.trim().length() > 0
					&& this.password != null && this.password.trim().length() > 0) {
				URL targetUrl = new URL(httpUrl);
				httpClient.getCredentialsProvider().setCredentials(
				        new AuthScope(targetUrl.getHost(), targetUrl.getPort(), AuthScope.ANY_REALM),
				        new UsernamePasswordCredentials(this.username, this.password));
			} 
			
			return httpClient;
		} 
		catch (GeneralSecurityException e) {
		    throw new RuntimeException(e);
		}

	}
	
	//============================
	// Public methods
	//============================
	
	/**
	 * 
	 * @apidocumentation Submit a HTTP GET request
	 * 
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	public String submitGetRequest(String requestUrl) throws Exception {
		
		HttpClient httpclient = getHttpClient(requestUrl);
		
		HttpGet httpget = new HttpGet(requestUrl);
		
		StringBuilder xmlString = new StringBuilder();
		 
		try {
			HttpResponse response = httpclient.execute(httpget);
			
			// Get the response
			if (response.getEntity() == null) {
				return xmlString.toString();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}
		} finally {
	        // When HttpClient instance is no longer needed,
	        // shut down the connection manager to ensure
	        // immediate deallocation of all system resources
	        httpclient.getConnectionManager().shutdown();        
	    }
		
    
    	return xmlString.toString();
		
	}	
	
	/**
	 * 
	 * @apidocumentation Submit a HTTP POST request
	 * 
	 * @param requestUrl
	 * @param payloadString
	 * @return
	 * @throws Exception
	 * 
	 */
	public String submitPostRequest(String requestUrl, String payloadString) throws Exception {
		HttpClient httpclient = getHttpClient(requestUrl);
		setProxy(httpclient);
		
        HttpPost httpPost = new HttpPost(requestUrl);
        
        StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8");
        
        httpPost.setEntity(payloadEntity);
                
		StringBuilder xmlString = new StringBuilder();
		 
		try {
	        HttpResponse response = httpclient.execute(httpPost);
			// Get the response
			if (response.getEntity() == null) {
				return xmlString.toString();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}
		} finally {
	        // When HttpClient instance is no longer needed,
	        // shut down the connection manager to ensure
	        // immediate deallocation of all system resources
	        httpclient.getConnectionManager().shutdown();        
	    }
    	return xmlString.toString();
	}
	
	/**
	 * 
	 * @apidocumentation Submit a HTTP PUT request
	 * 
	 * @param requestUrl
	 * @param payloadString
	 * @return
	 * @throws Exception
	 */
	public String submitPutRequest(String requestUrl, String payloadString) throws Exception {
		
		HttpClient httpclient = getHttpClient(requestUrl);
		setProxy(httpclient);
		
        HttpPut httpPut = new HttpPut(requestUrl);
        
        StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8");
        
        httpPut.setEntity(payloadEntity);
                
		StringBuilder xmlString = new StringBuilder();
		 
		try {
	        HttpResponse response = httpclient.execute(httpPut);
			// Get the response
			if (response.getEntity() == null) {
				return xmlString.toString();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}
		} finally {
	        // When HttpClient instance is no longer needed,
	        // shut down the connection manager to ensure
	        // immediate deallocation of all system resources
	        httpclient.getConnectionManager().shutdown();        
	    }
    	return xmlString.toString();
	}
	
	/**
	 * 
	 * @apidocumentation Submit a HTTP request(GET) and check for response code.
	 * 
	 * No payload is sent. Returns null if the server answers 200,
	 * otherwise the response body.
	 * 
	 * 
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */

	public String submitRequestAndCheckStatusCode(String requestUrl) throws Exception {
		logDebugPropertyInfo();
		HttpClient httpClient = getHttpClient(requestUrl);
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, HB_CONNECTION_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(params, HB_SOCKET_TIMEOUT);

		setProxy(httpClient);
		
		HttpGet httpget = new HttpGet(requestUrl);
		
		StringBuilder xmlString = new StringBuilder();
		 
		try {
			HttpResponse httpResponse = httpClient.execute(httpget);
			logger.debug("HttpResponse: " + httpResponse.toString());
			
			// only a 200 OK counts as success
		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		    	logger.debug("Http Response OK!");
		    	return null;
		    }
		    
		    // return the error description
		    
			BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	
			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}
		} finally {
	        // When HttpClient instance is no longer needed,
	        // shut down the connection manager to ensure
	        // immediate deallocation of all system resources
			httpClient.getConnectionManager().shutdown();        
	    }
		
    
    	return xmlString.toString();
		
	}	
	
	/**
	 * 
	 * @apidocumentation Physical File Upload
	 * 
	 * @param uploadUrl The destination URL
	 * @param fileToUpload The path of the local file to upload
	 * @param mimeType The MIME type of the file
	 * @throws Exception
	 * @return
	 */
	public String uploadFile(String uploadUrl, File fileToUpload, String mimeType) throws Exception {
		if (!fileToUpload.exists()) {
			throw new Exception("File does not exist:" + fileToUpload);
		}

		StringBuilder xmlString = new StringBuilder();

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		setProxy(httpclient);

		HttpPost httppost = new HttpPost(uploadUrl);

		MultipartEntity multipartEntity = new MultipartEntity();
		
		try {
			// FileBody (File, MIME type) 
			ContentBody contentBodyFile = new FileBody(fileToUpload, mimeType);
			multipartEntity.addPart(fileToUpload.getName(), contentBodyFile);
		
			// attach the file to the request 
			httppost.setEntity(multipartEntity);
		
			logger.info("Executing file upload request " + httppost.getRequestLine());
			HttpResponse response = httpclient.execute(httppost);
			
			logger.info("File upload status:" + response.getStatusLine());
			// Get the response
			if (response.getEntity() == null) {
				return xmlString.toString();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}

		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString.toString();
	}

	/**
	 * 
	 * @apidocumentation Submit a HTTP Delete request
	 * 
	 * @param requestUrl The destination URL
	 * @return
	 * @throws Exception
	 */
	public String submitDeleteRequest(String requestUrl) throws Exception {
		
		HttpClient httpclient = getHttpClient(requestUrl);
		setProxy(httpclient);

		HttpDelete httpDelete = new HttpDelete(requestUrl);

		StringBuilder xmlString = new StringBuilder();

		try {
			HttpResponse response = httpclient.execute(httpDelete);
			// Get the response
			// a reply without a body, such as 204 No Content, gives an empty response
			if (response.getEntity() == null) {
				return xmlString.toString();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			String readLine;
			// While the BufferedReader readLine is not null 
			while ((readLine = br.readLine()) != null) {
				// Append the reader line
				xmlString.append(readLine);
			}
		} finally {
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString.toString();
	}
	
	//===================================================
	//Getters & Setters
	//===================================================
	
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

	public Boolean getAcceptAllCerts() {
		return acceptAllCerts;
	}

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

	private void logDebugPropertyInfo(){
	logger.debug("proxyHost: " + this.proxyHost + "\tproxyPort:" + this.proxyPort + "\tacceptAllCerts: " + this.acceptAllCerts);
	logger.debug("username: " + this.username + "\tpassword:" + (this.password == null ? null : "******") + "\tdomain: " + this.domain);
	}
}
