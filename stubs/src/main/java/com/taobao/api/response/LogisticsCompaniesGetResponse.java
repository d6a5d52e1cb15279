/*
 * Stand-in for the Taobao open platform SDK's LogisticsCompaniesGetResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.logistics.companies.get.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.LogisticsCompany;

import java.util.List;

public class LogisticsCompaniesGetResponse extends TaobaoResponse {
    private List<LogisticsCompany> logisticsCompanies;

    public List<LogisticsCompany> getLogisticsCompanies() {
        return logisticsCompanies;
    }
}
