/*
 * Sends text messages through a web messaging API. Every call first fetches an access token by
 * posting the corp id and secret, then posts a JSON text message that carries the token in the
 * query string. connect() only checks that a token can be fetched and records the result in
 * connected. send() calls connect() when not connected and then fetches a new token for the
 * message itself. loadProperties must supply the credentials and the agent id first.
 */
package com.jalratro.workbench.device;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.DefaultHttpParams;

public class WXSmsGateWay implements SmsGateway {

	/**
	 * Bundle that supplies the text stored in cause when the gateway is not connected.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(WXSmsGateWay.class.getPackage().getName() + ".WXSmsGateWayRes");

	private String deviceId;
	private String deviceName;

	private String corpId;
	private String corpSecret;
	private int agentId;

	// 消息类型
	private static final String messageType = "text";

	// 消息的 safe 标志
	private String safeFlag = "0";

	// 获取access_token的url
	private static final String accessTokenUrl = "https://qyapi.weixin.qq.com/cgi-bin/gettoken";

	// 消息发送的url
	private static final String sendUrl = "https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=";

	/**
	 * Reflects only whether the last connect() got a non-empty token; disconnect() just clears it.
	 */
	private boolean connected = false;

	/**
	 * Posts corpid and corpsecret as form fields and returns the "access_token" field of the JSON
	 * reply, or null when the reply lacks it; IOException is rethrown as RuntimeException.
	 */
	public String getAccessToken() {
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod(accessTokenUrl);
		method.releaseConnection();
		method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		NameValuePair[] input = { new NameValuePair("corpid", corpId), new NameValuePair("corpsecret", corpSecret), };
		// These default params are shared by every HttpClient in the JVM, not just the one created
		// here.
		DefaultHttpParams.getDefaultParams().setParameter("http.protocol.cookie-policy", "compatibility");
		method.setRequestBody(input);
		String result = "";
		try {
			client.executeMethod(method);
			result = new String(method.getResponseBodyAsString().getBytes("gbk"));
		} catch (IOException e) {
			method.releaseConnection();
			throw new RuntimeException(e.getMessage(), e);
		}
		String accessToken = JSON.parseObject(result).getString("access_token");
		method.releaseConnection();
		return accessToken;
	}

	@Override
	public void loadProperties(Properties properties) {
		this.deviceId = properties.getProperty("id");
		this.deviceName = properties.getProperty("device_name");
		String temp = properties.getProperty("corp_id");
		// Missing or empty values leave the current credentials unchanged.
		if (temp != null && temp.length() > 0) {
			this.corpId = temp;
		}
		temp = properties.getProperty("corp_secret");
		if (temp != null && temp.length() > 0) {
			this.corpSecret = temp;
		}
		try {
			// A missing agent_id makes parseInt(null) throw NumberFormatException, leaving agentId
			// at 0.
			this.agentId = Integer.parseInt(properties.getProperty("agent_id"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getId() {
		return this.deviceId;
	}

	@Override
	public String getName() {
		return this.deviceName;
	}

	@Override
	public void connect() throws IOException {
		synchronized (this) {
			try {
				String accessToken = getAccessToken();
				if (accessToken != null && accessToken.length() > 0)
					this.connected = true;
				else
					this.connected = false;
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public void disconnect() throws IOException {
		this.connected = false;
	}

	@Override
	public boolean send(String addressee, String message, VariantHolder<String> cause) {
		// If connect() throws, cause gets its message and send returns false; if it returns
		// without a token, cause is set but the send below still runs.
		if (!isConnected()) {
			try {
				connect();
			} catch (Exception e1) {
				cause.value = e1.getMessage();
				return false;
			}
			if (!isConnected())
				cause.value = resourceBundle.getString("MSG_WX_SMS_GATEWAY_HAS_NOT_BEEN_CONNECTED");
		}

		try {

			String accessToken = getAccessToken();

			String url = sendUrl + accessToken;

			StringBuffer bufRequest = new StringBuffer();

			bufRequest.append("{");
			// toJSONString quotes and escapes the value, so a message containing " or a newline
			// still yields valid JSON.
			bufRequest.append("\"touser\":" + JSON.toJSONString(addressee) + ",");
			bufRequest.append("\"msgtype\":\"" + messageType + "\",");
			bufRequest.append("\"text\":{");
			bufRequest.append("\"content\":" + JSON.toJSONString(message));
			bufRequest.append("}");
			bufRequest.append(",\"safe\":\"" + safeFlag + "\",");
			// The agent id is written as a JSON string, for example "agentid":"1000002".
			bufRequest.append("\"agentid\":\"" + agentId + "\"");
			bufRequest.append("}");

			String strRequest = bufRequest.toString();

			URL manageTicketUrl = new URL(url);
			HttpsURLConnection httpsUrlConn = (HttpsURLConnection) manageTicketUrl.openConnection();
			httpsUrlConn.setRequestMethod("POST");
			httpsUrlConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

			httpsUrlConn.setDoOutput(true);
			httpsUrlConn.setDoInput(true);

			// These system properties set JVM-wide default connect and read timeouts of 30
			// seconds.
			System.setProperty("sun.net.client.defaultConnectTimeout", "30000");
			System.setProperty("sun.net.client.defaultReadTimeout", "30000");
			httpsUrlConn.connect();

			OutputStream os = httpsUrlConn.getOutputStream();
			os.write(strRequest.getBytes("UTF-8"));
			InputStream is = httpsUrlConn.getInputStream();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			byte[] jsonBytes = bos.toByteArray();
			String returnJsonString = new String(jsonBytes, "UTF-8");
			JSONObject returnJson = JSON.parseObject(returnJsonString);
			String sendResult = returnJson.getString("errcode");
			String errmsg = returnJson.getString("errmsg");
			os.close();
			os.flush();
			// Success needs errcode "0" and errmsg "ok" in any case; a reply of
			// {"errcode":0,"errmsg":"ok"} returns true, and a missing errmsg throws and is caught
			// below.
			if (!"0".equals(sendResult) || !"ok".equals(errmsg.toLowerCase())) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			// Any failure, including network, parse and token errors, is reported through cause
			// with a false result.
			cause.value = e.getMessage();
			return false;
		}
	}

}
