/*
 * Helpers for Taobao shop synchronisation: one shared TOP client, a clock that prefers Taobao's
 * server time, date arithmetic, page counting, and reading and writing a shop's control string
 * through ExternalSystemControlHome. That string is a ';'-separated list of KEY:VALUE pairs;
 * getShopInfo turns it into a TaobaoShop, and saveShopInfo merges the shop's sync times back in as
 * yyyyMMddHHmmss text.
 */
package com.jalratro.workbench.device.taobao;

import com.jalratro.crosslink.retail.external.homeintf.ExternalSystemControlHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.taobao.api.ApiException;
import com.taobao.api.DefaultTaobaoClient;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.TimeGetRequest;
import com.taobao.api.response.TimeGetResponse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaobaoUtil{

	/**
	 * Built once at class load from ExSysTaobao's URL, key and secret, and shared by all callers
	 * through getClient.
	 */
	private static final TaobaoClient client = new DefaultTaobaoClient(ExSysTaobao.TOP_URL, ExSysTaobao.APP_KEY, ExSysTaobao.APP_SECRET);
	public static TaobaoClient getClient(){
		return client;
	}
	/**
	 * 获取当前时间（淘宝系统时间）
	 * @return
	 */
	public static Date getTaobaoTime(){
		// Tries the Taobao time request first, then SysInformationHome.now(), then the local
		// clock; an unsuccessful response or an ApiException just moves on to the next source.
		TimeGetRequest req=new TimeGetRequest();
		try {
			TimeGetResponse timeResult = client.execute(req);
			if(timeResult.isSuccess()){
				return timeResult.getTime();
			}
		} catch (ApiException e) {
		}
		
		try{
			SysInformationHome sysInfoHome = (SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class);
			return sysInfoHome.now();
		}catch(Exception e){
			//DO NOTHING
		}
		return new Date();
	}
	
	/**
	 * 按小时数分割时间段，小于的最小时间段，按小的算
	 * @param begTime
	 * @param endTime
	 * @param hour
	 * @return
	 */
	public static List<Date[]> splitTimeByHours(Date begTime, Date endTime, int hour){
		List<Date[]> times = new ArrayList<Date[]>();
		// Slices run end to end: for 00:00 to 05:00 with hour 2 the result is [00:00,02:00],
		// [02:00,04:00], [04:00,05:00], the last one clamped to endTime. An empty list comes back
		// when begTime is not before endTime, and hour must be positive or begTime never advances
		// and the loop does not end.
		while(begTime.compareTo(endTime)<0){
			Date tend = addHours(begTime, hour);
			if(tend.compareTo(endTime)>0){
				tend = endTime;
			}
			// Both ends are cloned, so the returned slices share no Date with each other or with
			// the arguments.
			Date[] times1 = {(Date)begTime.clone(), (Date)tend.clone()};
			times.add(times1);
			begTime=tend;
		}
		return times;
	}
	
	/**
	 * 日期加月数
	 * @param date
	 * @param months
	 * @return
	 */
	public static Date addMonths(Date date, int months){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, months);
		return cal.getTime();
	}
	
	/**
	 * 日期加小时
	 * @param date
	 * @param hours
	 * @return
	 */
	public static Date addHours(Date date, int hours){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();
	}
	
	/**
	 * 获取总页数
	 * @param totalCount
	 * @param pageSize
	 * @return
	 */
	public static long getPageCount(long totalCount, long pageSize){
		// Ceiling division: 101 rows at 20 per page gives (101+19)/20 = 6, and 0 rows gives 0;
		// pageSize must not be zero.
		return (totalCount + pageSize - 1) / pageSize;
	}
	
	/**
	 * 保存淘宝店铺信息及各个数据同步时间
	 * @param taobaoShop
	 * @throws Exception
	 */
	public static synchronized void saveShopInfo(TaobaoShop taobaoShop) throws Exception{
		try {
			VariantHolder err = new VariantHolder();
			VariantHolder ctrlStr = new VariantHolder();
			ExternalSystemControlHome excHome = (ExternalSystemControlHome)WaiterFactory.getWaiter(ExternalSystemControlHome.class);
			//获取事务控制参数
			if (!excHome.fetch(taobaoShop.getExSysId(), new BigDecimal(taobaoShop.getShopId()), "CTRL_STR", ctrlStr, err)) 
				throw new RemoteException((String) err.value);
			String ctrlStrEx=(String) ctrlStr.value;
			Map<String,String> ctrlStrExMap = new HashMap<String,String>();
			// Each ';' segment becomes one map entry split at ':'; a segment without ':' maps to
			// an empty value, and a later duplicate key overwrites an earlier one.
			if(ctrlStrEx != null && ctrlStrEx.split(";").length>0){
				for(String ctrlExStr : ctrlStrEx.split(";")){
					String[] keyval = ctrlExStr.split(":");
					ctrlStrExMap.put(keyval[0], keyval.length>1?keyval[1]:"");
				}
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String lastProductSyncTime = "";
			Date prodSyncTime = taobaoShop.getLastProductSyncTime();
			// Only non-null times replace the stored ones, so a shop carrying just an order time
			// keeps the stored product and stock times.
			if(prodSyncTime != null){
				ctrlStrExMap.put("LAST_PROD_SYNC_TIME", sdf.format(prodSyncTime));
			}
			Date stkSyncTime = taobaoShop.getLastStockSyncTime();
			if(stkSyncTime != null){
				ctrlStrExMap.put("LAST_STK_SYNC_TIME", sdf.format(stkSyncTime));
			}
			Date orderSycTime = taobaoShop.getLastOrderSyncTime();
			if(orderSycTime != null){
				ctrlStrExMap.put("LAST_ORDER_SYNC_TIME", sdf.format(orderSycTime));
			}
			//只存日期时间
			ctrlStrEx = "LAST_PROD_SYNC_TIME:" + (ctrlStrExMap.get("LAST_PROD_SYNC_TIME")!=null?ctrlStrExMap.get("LAST_PROD_SYNC_TIME"):"") + ";" +
					"LAST_STK_SYNC_TIME:" + (ctrlStrExMap.get("LAST_STK_SYNC_TIME")!=null?ctrlStrExMap.get("LAST_STK_SYNC_TIME"):"") + ";" +
					"LAST_ORDER_SYNC_TIME:" + (ctrlStrExMap.get("LAST_ORDER_SYNC_TIME")!=null?ctrlStrExMap.get("LAST_ORDER_SYNC_TIME"):"");
			// The stored string holds exactly the three sync-time keys in fixed order; any other
			// key parsed from the fetched string is not written back, and a time known neither
			// here nor in storage is stored as an empty value.
			if(!excHome.store(taobaoShop.getExSysId(), new BigDecimal(taobaoShop.getShopId()), "CTRL_STR", ctrlStrEx, err))
				throw new RemoteException((String)err.value);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * 根据外部系统标识和店铺ID获取店铺信息
	 * @param exSysId
	 * @param shopId
	 * @return
	 * @throws Exception
	 */
	public static TaobaoShop getShopInfo(String exSysId, BigDecimal shopId) throws Exception{
		TaobaoShop taobaoShop = null;
		VariantHolder err = new VariantHolder();
		VariantHolder ctrlStrHd = new VariantHolder();
		ExternalSystemControlHome esHome = (ExternalSystemControlHome)WaiterFactory.getWaiter(ExternalSystemControlHome.class);
		BigDecimal objId = shopId;
		if (!esHome.fetch(exSysId, objId, null, ctrlStrHd, err)) 
			throw new RemoteException((String) err.value);
		String ctrlStrEx=(String) ctrlStrHd.value;
		Map<String,String> ctrlStrExMap = new HashMap<String,String>();
		if(ctrlStrEx != null && ctrlStrEx.split(";").length>0){
			for(String ctrlExStr : ctrlStrEx.split(";")){
				String[] keyval = ctrlExStr.split(":");
				ctrlStrExMap.put(keyval[0], keyval.length>1?keyval[1]:"");
			}
		}
		if(ctrlStrExMap != null){
			// A shop is built only when ACCESS_TOKEN is present and non-empty; otherwise the
			// method returns null, so callers must check. The token becomes the session key, and
			// refreshToken and expdTime stay unset.
			String sessionKey = ctrlStrExMap.get("ACCESS_TOKEN");
			if(sessionKey != null && sessionKey.length() > 0){
				taobaoShop = new TaobaoShop();
				taobaoShop.setExSysId(exSysId);
				taobaoShop.setShopId(shopId.longValue());
				taobaoShop.setSessionKey(sessionKey);
				//设置店铺数据同步时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// Empty stored times, as saveShopInfo writes for unknown ones, leave the field
				// null; a value that cannot be parsed throws ParseException out of the method.
				String prodSyncTime = ctrlStrExMap.get("LAST_PROD_SYNC_TIME");
				if(prodSyncTime != null && prodSyncTime.length()>0){
					taobaoShop.setLastProductSyncTime(sdf.parse(prodSyncTime));
				}
				String stkSyncTime = ctrlStrExMap.get("LAST_STK_SYNC_TIME");
				if(stkSyncTime != null && stkSyncTime.length()>0){
					taobaoShop.setLastStockSyncTime(sdf.parse(stkSyncTime));
				}
				String orderSyncTime = ctrlStrExMap.get("LAST_ORDER_SYNC_TIME");
				if(orderSyncTime != null && orderSyncTime.length()>0){
					taobaoShop.setLastOrderSyncTime(sdf.parse(orderSyncTime));
				}
			}
		}
		return taobaoShop;
	}
	
}
