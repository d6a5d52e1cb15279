/*
 * Base of the per-API services. The constructor fixes one API path, and when Configure.getApiUrl
 * resolves that path to an https URL, it loads the merchant certificate into an SSLContext once.
 * sendPost then resolves the URL again from the config it is given, posts Util.toXML of the
 * request, and returns the reply text. Each subclass only chooses the path and passes its typed
 * request to sendPost.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.common.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the XML form of a request to one WeChat Pay API path and returns the reply text. Over
 * https the merchant certificate (PKCS#12 file MIS_POS_WXPAY_CERT_LOCAL_PATH, password
 * MIS_POS_WXPAY_CERT_PASSWORD) is presented as client certificate. Timeouts surface as the
 * HttpClient exceptions (ConnectTimeoutException, ConnectionPoolTimeoutException,
 * SocketTimeoutException); an unreachable host throws as well.
 */
public class BaseService {

	private static Logger logger = LoggerFactory.getLogger(BaseService.class);

	public static final String CONFIG_CERT_LOCAL_PATH = "MIS_POS_WXPAY_CERT_LOCAL_PATH";
	public static final String CONFIG_CERT_PASSWORD = "MIS_POS_WXPAY_CERT_PASSWORD";

	/**
	 * A pooled connection and a connect attempt may each wait 10 s. Once reading has started, 30 s
	 * without data makes the post fail.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int CONNECTION_REQUEST_TIMEOUT_MS = 10000;
	private static final int SOCKET_TIMEOUT_MS = 30000;

	private final String apiPath;
	private final SSLContext sslContext;

	protected BaseService(HashMap<String, String> config, String apiPath) throws Exception {
		this.apiPath = apiPath;
		// Only https URLs load the certificate. A missing certificate file or wrong password makes
		// the constructor throw, so no service object is created. A plain http URL leaves
		// sslContext null.
		this.sslContext = Configure.getApiUrl(config, apiPath).startsWith("https:") ? loadSSLContext(config) : null;
	}

	/**
	 * Sends data, signed by its constructor, and returns the reply body ("" for none).
	 */
	protected String sendPost(HashMap<String, String> config, Object data) throws Exception {
		// The URL is resolved from the config passed to this call, not from the one given at
		// construction.
		String url = Configure.getApiUrl(config, apiPath);
		HttpPost post = new HttpPost(url);
		post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS)
				.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MS).setSocketTimeout(SOCKET_TIMEOUT_MS).build());
		// Sent as text/xml in UTF-8, so non-ASCII text in fields such as body or attach is encoded
		// consistently.
		post.setEntity(new StringEntity(Util.toXML(data), ContentType.create("text/xml", StandardCharsets.UTF_8)));

		// A new client is built for every post, so no connection is reused between calls.
		HttpClientBuilder builder = HttpClients.custom();
		if (sslContext != null) {
			builder.setSSLContext(sslContext);
		}
		// try-with-resources closes the response first and then the client, even when reading the
		// body throws.
		try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			// A reply with no entity gives "", which callers see the same as an empty body.
			String body = response.getEntity() != null
					? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
			// A non-200 status is only logged and the body is still returned, so callers judge the
			// outcome from the XML, not the HTTP status.
			if (status != 200) {
				logger.warn("sendPost: " + url + " answered HTTP " + status);
			}
			return body;
		}
	}

	private static SSLContext loadSSLContext(HashMap<String, String> config) throws Exception {
		String path = config.get(CONFIG_CERT_LOCAL_PATH);
		String password = config.get(CONFIG_CERT_PASSWORD);
		// A missing password becomes an empty char array. The same array both opens the PKCS#12
		// file and unlocks its key.
		char[] secret = password != null ? password.toCharArray() : new char[0];
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// FileInputStream throws on a null or unreadable path, which ends the service constructor
		// with that exception.
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, secret);
		}
		return SSLContexts.custom().loadKeyMaterial(keyStore, secret).build();
	}
}
