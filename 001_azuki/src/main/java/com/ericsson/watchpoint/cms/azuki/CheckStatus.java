/*
 * Command-line probe that sends one GET to a media status URL, using proxy, certificate and
 * credential settings from the "Azuki" resource properties. It prints the raw reply, then parses
 * it and prints the media status; any failure propagates out of main as an exception.
 */
package com.ericsson.watchpoint.cms.azuki;

import com.ericsson.watchpoint.cms.azuki.util.AzukiProperties;
import com.ericsson.watchpoint.cms.mediaroom.util.HttpUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CheckStatus {

	public static void main(String[] args) throws Exception {

		// A first argument replaces the whole default URL, including its query string.
		String apiUrl = args.length > 0 ? args[0] : "http://203.0.113.27:2010/media/status?owner_uid=azuki&media_uid=XPPK0001177539262976";
		String resName = "Azuki";

		HttpUtils util = new HttpUtils();
		util.setProxyHost(AzukiProperties.getProperty(resName, "proxyHost"));
		util.setProxyPort(AzukiProperties.getProperty(resName, "proxyPort"));
		util.setAcceptAllCerts(AzukiProperties.getBooleanProperty(resName, "ssl.acceptAllCerts"));
		util.setUsername(AzukiProperties.getProperty(resName, "username").trim());
		util.setPassword(AzukiProperties.getProperty(resName, "password").trim());
	
		String response = util.submitGetRequest(apiUrl);
		System.out.println("response=" + response);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		XPath xPath = XPathFactory.newInstance().newXPath();
			 
		// With several media elements XPath returns the first one's status; with none it prints an
		// empty string.
		String status = (String)xPath.evaluate("/medias/media/status", doc, XPathConstants.STRING);
		System.out.println("status=" + status);
	}
}
