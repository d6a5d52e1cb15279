/*
 * Ships a Taobao trade offline. send chooses the carrier value to submit and calls the offline
 * send API, using getLogisticsCompany for the platform's recommended carriers. The caller's
 * company code is sent only when a recommended company with that code has a reg_mail_no pattern
 * found in the tracking number; otherwise the company name is sent in that field.
 */
package com.jalratro.workbench.device.taobao;

import com.taobao.api.domain.LogisticsCompany;
import com.taobao.api.request.LogisticsCompaniesGetRequest;
import com.taobao.api.request.LogisticsOfflineSendRequest;
import com.taobao.api.response.LogisticsCompaniesGetResponse;
import com.taobao.api.response.LogisticsOfflineSendResponse;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaobaoLogistics {
	/**
	 * 发送货到物流
	 * @param sessionKey
	 * @param freightInfo
	 * @return
	 * @throws Exception
	 */
	public static boolean send(String sessionKey, Map<String, Object> freightInfo) throws Exception {
		// Returns true with no request when tid is null or not positive, or outSid is null or
		// empty. Otherwise it returns the shipping result's success flag; an unsuccessful response
		// is thrown with its sub-message, or its message when the sub-message is empty.
		boolean result = true;
		Long tid = (Long) freightInfo.get("tid");
		String outSid = (String) freightInfo.get("outSid");
		String companyCode = (String) freightInfo.get("companyCode");
		String companyName = (String) freightInfo.get("companyName");

		if (tid != null && tid > 0 && outSid != null && outSid.length() > 0) {
			boolean sys = false;
			List<LogisticsCompany> logisticsCompanies = getLogisticsCompany();

			if (logisticsCompanies != null && logisticsCompanies.size() > 0) {
				if (companyCode != null && companyCode.length() > 0) {
					for (LogisticsCompany logisticsCompany : logisticsCompanies) {
						String code = logisticsCompany.getCode();
						String regMailNo = logisticsCompany.getRegMailNo();
						// Both code and pattern must be present, and find() accepts a match
						// anywhere in outSid rather than the whole string.
						if (code != null && code.equals(companyCode) && regMailNo != null && regMailNo.length() > 0) {
							Pattern p = Pattern.compile(regMailNo);
							Matcher m = p.matcher(outSid);
							if (m.find()) {
								sys = true;
								break;
							}
						}
					}
				}
			}
			// 公司名称无效时使用OTHER
			if (companyName == null || companyName.length() == 0 || companyName.length() >= 20) {
				// A name that is empty, or 20 characters or longer, becomes OTHER; a 25-character
				// name, for example, is sent as OTHER.
				companyName = "OTHER";
			}

			LogisticsOfflineSendRequest req = new LogisticsOfflineSendRequest();
			req.setTid(tid);
			req.setOutSid(outSid);
			// The code goes out only when the pattern check matched; otherwise the name, possibly
			// OTHER, fills the company code field.
			req.setCompanyCode(sys ? companyCode : companyName);
			LogisticsOfflineSendResponse response = TaobaoUtil.getClient().execute(req, sessionKey);
			if (response.isSuccess()) {
				result = response.getShipping().getIsSuccess();
			} else {
				throw new Exception(response.getSubMsg() != null && response.getSubMsg().length() > 0
						? response.getSubMsg() : response.getMsg());
			}
		}
		return result;
	}

	/**
	 * 查询淘宝推荐物流公司信息
	 * @return
	 * @throws Exception
	 */
	public static List<LogisticsCompany> getLogisticsCompany() throws Exception {
		// Asks for recommended companies for offline orders, with id, code, name and reg_mail_no.
		// A failed response gives null, which send handles like an empty list.
		LogisticsCompaniesGetRequest req = new LogisticsCompaniesGetRequest();
		req.setFields("id,code,name,reg_mail_no");
		req.setIsRecommended(true);
		req.setOrderMode("offline");
		LogisticsCompaniesGetResponse rsp = TaobaoUtil.getClient().execute(req);
		if (rsp.isSuccess()) {
			return rsp.getLogisticsCompanies();
		}
		return null;
	}

}
