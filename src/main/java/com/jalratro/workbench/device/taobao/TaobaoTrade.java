/*
 * Downloads sold trades for a shop from the Taobao API and turns each one into a local customer
 * order (CUO), and where needed a customer payment order (CPO). Three entry points choose trades:
 * the last three months split into 24-hour windows, one creation-time window, and one
 * modification-time window. Each entry point lists only trade ids, fetches every trade in full
 * through getTradeFullInfo, and passes it to updateTrade. updateTrade either creates and confirms
 * a new order or refreshes an existing one, depending on its stored progress. For trades awaiting
 * shipment it then submits or loads the order and adds a payment order if none exists yet. All
 * database work goes through the connection returned by TxUnit.getConnection, and the static
 * resource bundle supplies the message templates.
 */
package com.jalratro.workbench.device.taobao;

import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;
import com.taobao.api.domain.Order;
import com.taobao.api.domain.Trade;
import com.taobao.api.request.TradeFullinfoGetRequest;
import com.taobao.api.request.TradesSoldGetRequest;
import com.taobao.api.request.TradesSoldIncrementGetRequest;
import com.taobao.api.response.TradeFullinfoGetResponse;
import com.taobao.api.response.TradesSoldGetResponse;
import com.taobao.api.response.TradesSoldIncrementGetResponse;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class TaobaoTrade {
    /**
     * Bundle named after this package plus ".Res". It holds the product-not-found and
     * download-error templates used in updateTrade, and it is loaded once when the class
     * initialises.
     */
    protected static ResourceBundle res = ResourceBundle.getBundle(TaobaoTrade.class
            .getPackage().getName() + ".Res");
    
    /**
     * Sets the start three months before endTime and splits that span with
     * TaobaoUtil.splitTimeByHours, passing 24 as the hour count. Windows are fetched in list
     * order, and nothing is caught here, so an exception in one window stops all later windows.
     */
    public static void getLast3MonthSoldTrades(TaobaoShop shop, Date endTime) throws Exception {
        Date startTime = TaobaoUtil.addMonths(endTime, -3);
        List dateList = TaobaoUtil.splitTimeByHours(startTime, endTime, 24);
        for (int i = 0; i < dateList.size(); i++) {
            // Each list entry is a Date pair: index 0 is the window start and index 1 the window
            // end.
            Date[] dates = (Date[])dateList.get(i);
            getSoldTradesByPeriod(dates[0], dates[1], shop);
        }
    }
    
    /**
     * Pages through trades created between startTime and endTime and runs each one through
     * getTradeFullInfo and updateTrade. Any unsuccessful response aborts the whole period with the
     * API error text.
     */
    public static void getSoldTradesByPeriod(Date startTime, Date endTime, TaobaoShop shop) 
    throws Exception {
        TradesSoldGetRequest tsReq = new TradesSoldGetRequest();
        // Only tid is requested in the list call; the full field set is fetched per trade by
        // getTradeFullInfo.
        tsReq.setFields("tid");
        tsReq.setStartCreated(startTime);
        tsReq.setEndCreated(endTime);
        tsReq.setPageNo(1L);
        // The page size feeds getPageCount below, so changing it changes how many pages the loop
        // visits.
        tsReq.setPageSize(50L);
        TradesSoldGetResponse tsRsp = null;
        Trade trade = null;
        long totalPageCount = 0;
        // A do-while is used because the total page count is known only after the first response.
        // totalPageCount starts at 0, so if that response yields no pages the loop stops after one
        // call.
        do {
            tsRsp = TaobaoUtil.getClient().execute(tsReq, shop.getSessionKey());
            if (tsRsp.isSuccess()) {
                List<Trade> trades = tsRsp.getTrades();
                if (trades != null) {
                    for (Trade simpleTrade  : trades) {
                        trade = getTradeFullInfo(shop.getSessionKey(), simpleTrade.getTid());
                        if (trade != null) {
                            updateTrade(shop, trade);    
                        }
                    }
                }
                // The page number is advanced before the check. If getPageCount returns 3, pages
                // 1, 2 and 3 are fetched, pageNo becomes 4 and the loop ends.
                tsReq.setPageNo(tsReq.getPageNo() + 1l);
                totalPageCount = TaobaoUtil.getPageCount((tsRsp.getTotalResults()), tsReq.getPageSize());
            } else {
                // Prefers the sub-message when it is non-null and non-empty, otherwise uses the
                // general message; the same rule is used in every error path below.
                throw new Exception(tsRsp.getSubMsg() != null && tsRsp.getSubMsg().length() > 0 ? tsRsp.getSubMsg() : tsRsp.getMsg());
            }         
        } while (tsReq.getPageNo() <= totalPageCount);
    }
    
    /**
     * Like getSoldTradesByPeriod, but selects trades by modification time and visits pages from
     * last to first. The first call is made only to learn the total count; its trades are not
     * processed, and page 1 is fetched again at the end of the loop.
     */
    public static void getIncrementSoldTradesByPeriod(Date startModified, Date endModified, TaobaoShop shop) 
    throws Exception {
     // 获取这期间发生过变更的交易数据
        TradesSoldIncrementGetRequest tsReq = new TradesSoldIncrementGetRequest();
        tsReq.setFields("tid");
        tsReq.setStartModified(startModified);
        tsReq.setEndModified(endModified);
        tsReq.setPageNo(1L);
        tsReq.setPageSize(50L);
        TradesSoldIncrementGetResponse tsRsp = null;
        Trade trade = null;
        tsRsp = TaobaoUtil.getClient().execute(tsReq, shop.getSessionKey());
        if (tsRsp.isSuccess()) {
            // When the count is 0 the loop below never runs, so nothing is imported for the
            // period.
            long totalPageCount = TaobaoUtil.getPageCount((tsRsp.getTotalResults()), tsReq.getPageSize());
            // 从最后一页往前逐页获取，使用 has_next
            for (long pageNo = totalPageCount; pageNo > 0; pageNo --) {
                // Pages count down from totalPageCount to 1 on the same request object, so only
                // the page number and the has_next flag change between calls.
                tsReq.setPageNo(pageNo);
                // The has_next flag is set only for the per-page calls, so the initial count
                // request above is sent without it.
                tsReq.setUseHasNext(true);
                tsRsp = TaobaoUtil.getClient().execute(tsReq, shop.getSessionKey());
                if (tsRsp.isSuccess()) {
                    List<Trade> trades = tsRsp.getTrades();
                    // A page that returns no trade list is skipped, and the walk continues with
                    // the previous page.
                    if (trades == null) {
                        continue;
                    }
                    for (Trade simpleTrade  : trades) {
                        trade = getTradeFullInfo(shop.getSessionKey(), simpleTrade.getTid());
                        if (trade != null) {
                            updateTrade(shop, trade);    
                        }
                    }
                } else {
                    throw new Exception(tsRsp.getSubMsg() != null && tsRsp.getSubMsg().length() > 0 ? tsRsp.getSubMsg() : tsRsp.getMsg());
                }
            }
        } else {
            throw new Exception(tsRsp.getSubMsg() != null && tsRsp.getSubMsg().length() > 0 ? tsRsp.getSubMsg() : tsRsp.getMsg());
        }
    }
    
    /**
     * Fetches one trade by tid and returns the trade object from a successful response. An
     * unsuccessful response throws with the sub-message or the general message. Callers check the
     * result for null before passing it to updateTrade.
     */
    public static Trade getTradeFullInfo(String sessionKey, Long tid) 
        throws Exception {
        Trade out = null;
        TradeFullinfoGetRequest tfgReq = new TradeFullinfoGetRequest();
        // This list must include every trade and order property that updateTrade reads, so a new
        // getter used there needs its field name added here.
        tfgReq.setFields("tid,buyer_nick,receiver_zip," +
                "receiver_state,receiver_city,receiver_district,receiver_address," +
        		"receiver_name,receiver_mobile,receiver_phone,type,status,post_fee,invoice_name,invoice_type," +
        		"payment,seller_memo,buyer_message,alipay_no,orders");
        tfgReq.setTid(tid);
        TradeFullinfoGetResponse tfgRsp = TaobaoUtil.getClient().execute(tfgReq, sessionKey);
        if (tfgRsp.isSuccess()) {
            out = tfgRsp.getTrade();
        } else {
            throw new Exception(tfgRsp.getSubMsg() != null && tfgRsp.getSubMsg().length() > 0 ? tfgRsp.getSubMsg() : tfgRsp.getMsg());
        }
        return out;
    } 
    
    /**
     * Imports one full trade into a customer order. Closed or never-paid trades are skipped. A
     * non-cancelled order with the same external system id and tid is then looked up. A trade
     * awaiting payment or shipment with no such order gets a new order, which is added and
     * confirmed. If an order exists with progress CN, its lines and totals are refreshed; if the
     * progress is SB, only its receiver data is refreshed. When the trade awaits shipment, the
     * order is then submitted or loaded and a payment order is created unless one is already
     * linked. Every failure is rethrown with the trade id.
     */
    public static void updateTrade(TaobaoShop shop, Trade trade) 
    throws Exception {
        // A null trade returns silently without touching the database.
        if (trade == null) {
            return;
        }
        
        NamedStatement nstmt = null;
        ResultSet rs = null;
        try {
            // Closed statuses return before any lookup, so an order already imported stays as it
            // is when its trade later closes.
            String status = trade.getStatus();
            // 状态不对的订单略过
            if (status != null && 
                    (status.equals("TRADE_CLOSED") || 
                            status.equals("TRADE_CLOSED_BY_TAOBAO") ||
                            status.equals("TRADE_NO_CREATE_PAY"))) {
                return;
            }
            
            // The same order service instance is used for getStructure, add, confirm, submit and
            // get below.
            CustomerOrderHome cuoLocal = (CustomerOrderHome)WaiterFactory
                    .getWaiter(CustomerOrderHome.class);
            // Out-parameter holders: structures receives templates or loaded records, and
            // errorString receives the failure text of any service call. handles carries the order
            // number from the lookup or from add through to confirm, submit and get.
            VariantHolder structures = new VariantHolder();
            VariantHolder errorString = new VariantHolder();
            VariantHolder handles = new VariantHolder();
            boolean waitBuyerPay = status != null && status.equals("WAIT_BUYER_PAY");
            boolean waitSellerSend =  status != null && status.equals("WAIT_SELLER_SEND_GOODS");
            String exCuoNum = trade.getTid().toString();
            // The paid amount becomes TTL_PAY_VAL on new orders and the payment order total. An
            // unparseable payment string throws here, and the catch below wraps the error with the
            // trade id.
            BigDecimal ttlVal = new BigDecimal(trade.getPayment());
            
            boolean cuoExist = false;
            String cuoNum = null ;
            String currentProgress = null;
            nstmt = new NamedStatement(TxUnit.getConnection());
            // The lookup uses the external system id and tid, limited to CANCELLED = F. A
            // cancelled earlier order therefore does not count, and a new one is created for a
            // waiting trade. Only the first matching row is read.
            nstmt.prepare("SELECT A.CUO_NUM, A.PROGRESS FROM CUO A WHERE A.EX_SYS_ID = :EX_SYS_ID AND " +
                    "A.EX_CUO_NUM = :EX_CUO_NUM AND CANCELLED = :CANCELLED");
            nstmt.setString("EX_SYS_ID", shop.getExSysId());
            nstmt.setString("EX_CUO_NUM", exCuoNum);
            nstmt.setString("CANCELLED", "F");
            rs = nstmt.executeQuery();
            if (rs.next()) {
                cuoExist = true;
                cuoNum = rs.getString("CUO_NUM");
                currentProgress = rs.getString("PROGRESS");
                // Seeding handles with the existing order number lets submit or get below address
                // that order even though add is skipped.
                handles.value = cuoNum;
            }
            // The result set is closed here so the same statement can be prepared again for the
            // updates that follow.
            rs.close();
           
            //最终状态的 交易不再处理
            if ((!waitBuyerPay && !waitSellerSend) || cuoExist) {
                if ((waitBuyerPay || waitSellerSend) && cuoExist) {
                    // Orders whose progress is neither CN nor SB are left unchanged by this
                    // branch. The submit and payment step below can still run for them.
                    if (currentProgress != null && (currentProgress.equals("CN") || currentProgress.equals("SB"))) {
                        if (currentProgress.equals("CN")) {
                            List orders = trade.getOrders();
                            if (orders != null && orders.size() > 0) {
                                BigDecimal totalVal = BigDecimal.ZERO;
                                BigDecimal totalQty = BigDecimal.ZERO;
                                // One holder is reused for every product lookup. productLocal.get
                                // fills it with the product record, and PROD_ID is read from
                                // record 0.
                                VariantHolder cuoDtlClone = new VariantHolder();
                                cuoDtlClone.value = new RecordSet();
                                Product productLocal = (Product) WaiterFactory.getWaiter(Product.class);
                                for (int i = 0; i < orders.size(); i++) {
                                    Order order = (Order)orders.get(i);
                                    String exProdCode = "";
                                    String eitem = "";
                                    Long numIid = order.getNumIid();
                                    String outerIid = order.getOuterIid();
                                    String outerSkuId = order.getOuterSkuId();
                                    String skuId = order.getSkuId();
                                    // A non-blank outer SKU id becomes the product code, with the
                                    // message key numIid@skuId; otherwise the outer item id is
                                    // used with numIid alone. For example, outer SKU "A-1", numIid
                                    // 100 and skuId 7 give code "A-1" and key "100@7".
                                    if (outerSkuId != null && outerSkuId.trim().length() > 0) {
                                        exProdCode = outerSkuId;
                                        eitem =  numIid.toString() + "@" + skuId;
                                    } else {
                                        exProdCode = outerIid;
                                        eitem = numIid == null ? "" : numIid + "";            
                                    }
                                    // An order line whose product code is not found aborts the
                                    // whole trade with a message naming both the key and the code.
                                    if (productLocal.get(exProdCode, cuoDtlClone, errorString)) {
                                        BigDecimal PROD_ID = ((RecordSet) cuoDtlClone.value).getRecord(0).getField("PROD_ID").getNumber();
                                        // Quantity comes from the order line count and is forced
                                        // to zero for a closed sub-order, as the existing note
                                        // says.
                                        BigDecimal Qty = BigDecimal.valueOf(order.getNum().longValue());
                                        String orderStatus = order.getStatus();
                                        // 子交易关闭时，QTY = 0
                                        if (orderStatus != null && (orderStatus.equals("TRADE_CLOSED_BY_TAOBAO") || orderStatus.equals("TRADE_CLOSED"))) {
                                            Qty = BigDecimal.ZERO;
                                        }
                                                                        
                                        BigDecimal TTL_VAL = new BigDecimal(order.getTotalFee());
                                        // Unit price is total fee divided by quantity, to 2
                                        // places, rounding half up: 100.00 over 3 gives 33.33. A
                                        // zero quantity gives price 0 and avoids dividing by zero.
                                        BigDecimal PRICE = Qty.compareTo(BigDecimal.ZERO) != 0 ? TTL_VAL.divide(Qty, 2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                            
                                        // 累计总订单金额
                                        totalVal = totalVal.add(Qty.compareTo(BigDecimal.ZERO) != 0 ? TTL_VAL : BigDecimal.ZERO);
                                        totalQty = totalQty.add(Qty);
                                        
                                        // Rows are matched by order number and PROD_ID. Two order
                                        // lines that resolve to the same product both update the
                                        // same detail rows, so the later line's values remain.
                                        nstmt.prepare("UPDATE CUO_DTL SET QTY = :QTY, UNIT_PRICE = :UNIT_PRICE, " +
                                        		"DISC_RATE = :DISC_RATE, FNL_PRICE = :FNL_PRICE, VAL = :VAL WHERE " +
                                        		"CUO_NUM = :CUO_NUM AND PROD_ID = :PROD_ID");
                                        nstmt.setBigDecimal("QTY", Qty);
                                        nstmt.setBigDecimal("UNIT_PRICE", PRICE);
                                        // The discount rate is fixed at 1, so the final price
                                        // always equals the unit price.
                                        nstmt.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                                        nstmt.setBigDecimal("FNL_PRICE", PRICE);
                                        // 子交易关闭时，VAL = 0
                                        nstmt.setBigDecimal("VAL", Qty.compareTo(BigDecimal.ZERO) != 0 ? TTL_VAL : BigDecimal.ZERO);
                                        nstmt.setString("CUO_NUM", cuoNum);
                                        nstmt.setBigDecimal("PROD_ID", PROD_ID);
                                        nstmt.executeUpdate();
                                        // The statement is closed after each update and prepared
                                        // again on the next iteration or for the header update.
                                        nstmt.close();
                                        
                                    } else {
                                        throw new Exception(MessageFormat.format(res
                                                .getString("MSG_PROD_CODE_NOT_FOUND_IN_EX_PROD_CODE"),
                                                new Object[] { eitem, exProdCode }));
                                    }
                                }
                                // Free postage is set only when freight compares equal to zero.
                                // compareTo ignores scale, so "0.00" also counts as free.
                                BigDecimal FREIGHT = new BigDecimal(trade.getPostFee());
                                String FREE_PSTG = null;
                                if (FREIGHT.compareTo(BigDecimal.ZERO) == 0) {
                                    FREE_PSTG = BoolStr.getString(true);
                                } else {
                                    FREE_PSTG = BoolStr.getString(false);
                                }
                                // Header quantity and value are overwritten with the sums just
                                // built; TTL_PAY_VAL is not changed by this refresh.
                                nstmt.prepare("UPDATE CUO SET FREE_PSTG = :FREE_PSTG, FREIGHT = :FREIGHT, TTL_QTY = :TTL_QTY, " +
                                		"TTL_VAL = :TTL_VAL WHERE CUO_NUM = :CUO_NUM");
                                nstmt.setString("FREE_PSTG", FREE_PSTG);
                                nstmt.setBigDecimal("FREIGHT", FREIGHT);
                                nstmt.setBigDecimal("TTL_QTY", totalQty);
                                nstmt.setBigDecimal("TTL_VAL", totalVal);
                                nstmt.setString("CUO_NUM", cuoNum);
                                nstmt.executeUpdate();
                                nstmt.close();
                            }
                        } else if (currentProgress.equals("SB")) {
                            // For progress SB only the receiver address, name and phone numbers
                            // are rewritten; lines and totals are left as they are.
                            nstmt.prepare("UPDATE CUO SET CUST_PSTD = :CUST_PSTD, CUST_PVN = :CUST_PVN, " +
                            		"CUST_CTY = :CUST_CTY, CUST_DIST = :CUST_DIST, CUST_ADDR = :CUST_ADDR, " +
                            		"CUST_NAME = :CUST_NAME, CUST_TEL_NUM = :CUST_TEL_NUM, CUST_MBL_NUM = :CUST_MBL_NUM " +
                            		"WHERE CUO_NUM = :CUO_NUM");
                            nstmt.setString("CUST_PSTD", trade.getReceiverZip());
                            nstmt.setString("CUST_PVN", trade.getReceiverState());
                            nstmt.setString("CUST_CTY", trade.getReceiverCity());
                            nstmt.setString("CUST_DIST", trade.getReceiverDistrict());
                            nstmt.setString("CUST_ADDR", trade.getReceiverAddress());
                            nstmt.setString("CUST_NAME", trade.getReceiverName());
                            nstmt.setString("CUST_TEL_NUM", trade.getReceiverPhone());
                            nstmt.setString("CUST_MBL_NUM", trade.getReceiverMobile());
                            nstmt.setString("CUO_NUM", cuoNum);
                            nstmt.executeUpdate();
                            nstmt.close();
                        }
                    }
                }

            } else {
                // getStructure fills this template array. Only entries 0 and 1 are created here
                // and read back as the order master and detail.
                TransientRecordSet[] fields = new TransientRecordSet[5];
                fields[0] = new TransientRecordSet();
                fields[1] = new TransientRecordSet(); 

                structures.value = fields;
                if (!cuoLocal.getStructure(structures, errorString)) {
                    throw new Exception((String) errorString.value);
                }

                RecordSet cuoMaster = ((RecordSet[]) structures.value)[0];
                RecordSet cuoDetail = ((RecordSet[]) structures.value)[1];
                Record cuoMasterRec = cuoMaster.append();
                // The owning unit comes from the OWNER_ID topic of the current session context, so
                // this method needs a session set up by the caller.
                cuoMasterRec.getField("UNIT_ID").setNumber(
                        (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                                "OWNER_ID"));
                cuoMasterRec.getField("SHOP_ID").setNumber(
                        new BigDecimal(shop.getShopId().longValue()));

                VariantHolder shopXrcc = new VariantHolder();
                shopXrcc.value = new RecordSet();
                // Uses the first retail circle listed for the shop. When the shop has none, RCC_ID
                // is set to "#".
                if (!((RetailCircleHome) WaiterFactory.getWaiter(RetailCircleHome.class))
                        .listByShop(new BigDecimal(shop.getShopId().longValue()), shopXrcc,
                                errorString)) {
                    throw new Exception((String) errorString.value);
                }
                RecordSet shopXrccRecs = (RecordSet) shopXrcc.value;
                if (shopXrccRecs != null && shopXrccRecs.recordCount() > 0) {
                    cuoMasterRec.getField("RCC_ID").setString(shopXrccRecs.getRecord(0).getField("RCC_ID").getString());
                } else {
                    cuoMasterRec.getField("RCC_ID").setString("#");
                }
                cuoMasterRec.getField("EX_SYS_ID").setString(shop.getExSysId());
                cuoMasterRec.getField("EX_CUO_NUM").setString(trade.getTid().toString());
                cuoMasterRec.getField("EX_CUST_CODE").setString(trade.getBuyerNick());
                // New orders are stored with ALLOC_INVD "F".
                cuoMasterRec.getField("ALLOC_INVD").setString("F");
         
                // 如果是cod(货到付款)，则付款方式修改为“现付金额”
                String stlWay = "DP"; // 先款后货
                String type = trade.getType();
                if (type != null && type.equals("cod")) {
                    stlWay = "PA";
                } 
                // Delivery and return ways are fixed values for every downloaded trade.
                cuoMasterRec.getField("DELIV_WAY").setString("D");
                cuoMasterRec.getField("RTN_WAY").setString("R");
                      
                // Receiver fields are copied exactly as the API returned them; CUST_COM is always
                // blank.
                cuoMasterRec.getField("CUST_PSTD").setString(trade.getReceiverZip());
                cuoMasterRec.getField("CUST_PVN").setString(trade.getReceiverState());
                cuoMasterRec.getField("CUST_CTY").setString(trade.getReceiverCity());
                cuoMasterRec.getField("CUST_DIST").setString(trade.getReceiverDistrict());
                cuoMasterRec.getField("CUST_ADDR").setString(trade.getReceiverAddress());
                cuoMasterRec.getField("CUST_COM").setString("");
                cuoMasterRec.getField("CUST_NAME").setString(trade.getReceiverName());
                cuoMasterRec.getField("CUST_TEL_NUM").setString(trade.getReceiverPhone());
                cuoMasterRec.getField("CUST_MBL_NUM").setString(trade.getReceiverMobile());
                
                cuoMasterRec.getField("STL_WAY").setString(stlWay);
               
                // Uses the same free-postage rule as the refresh branch. A post fee that cannot be
                // parsed throws and aborts the trade.
                BigDecimal FREIGHT = new BigDecimal(trade.getPostFee());
                String FREE_PSTG = null;
                if (FREIGHT.compareTo(BigDecimal.ZERO) == 0) {
                    FREE_PSTG = BoolStr.getString(true);
                } else {
                    FREE_PSTG = BoolStr.getString(false);
                }
                cuoMasterRec.getField("FREE_PSTG").setString(
                        FREE_PSTG);
                cuoMasterRec.getField("FREIGHT").setNumber(FREIGHT);
                
                String CIV_TITLE = trade.getInvoiceName();
                String CIV_CNT = trade.getInvoiceType();
                // An invoice counts as required only when the invoice name is non-blank; CIV_CNT
                // takes the invoice type.
                cuoMasterRec.getField("CIV_REQD").setString(
                        BoolStr.getString(CIV_TITLE != null && CIV_TITLE.trim().length() > 0));
                cuoMasterRec.getField("CIV_TITLE").setString(CIV_TITLE);
                cuoMasterRec.getField("CIV_CNT").setString(CIV_CNT);
                cuoMasterRec.getField("TTL_PAY_VAL").setNumber(ttlVal);

                // 备注
                cuoMasterRec.getField("SLR_MSG").setString(trade.getSellerMemo());
                cuoMasterRec.getField("BYR_MSG").setString(trade.getBuyerMessage());
                             
                // New orders start at PG. After add and confirm below, currentProgress is set to
                // CN locally without reading the database again.
                cuoMasterRec.getField("PROGRESS").setString("PG");
                // The record is posted before the set, so the master is complete before it is
                // converted to a delta set below.
                cuoMasterRec.post();
                cuoMaster.post();
                List orders = trade.getOrders();
                if (orders != null && orders.size() > 0) {
                    VariantHolder cuoDtlClone = new VariantHolder();
                    cuoDtlClone.value = new RecordSet();
                    Product productLocal = (Product) WaiterFactory.getWaiter(Product.class);
                    for (int i = 0; i < orders.size(); i++) {
                        Order order = (Order)orders.get(i);
                        // 等待卖家发货时，已关闭的子交易不产生明细
                        String orderStatus = order.getStatus();
                        boolean orderClosed = false;
                        if (orderStatus != null && (orderStatus.equals("TRADE_CLOSED_BY_TAOBAO") || orderStatus.equals("TRADE_CLOSED"))) {
                            orderClosed = true;
                            if (waitSellerSend && orderClosed) {
                                continue;
                            }
                        }
                        // The detail record is appended before the product lookup. If the lookup
                        // fails, the exception ends the trade before anything is saved.
                        Record cuoDtlRec = cuoDetail.append();
                        
                        String exProdCode = "";
                        String eitem = "";
                        Long numIid = order.getNumIid();
                        String outerIid = order.getOuterIid();
                        String outerSkuId = order.getOuterSkuId();
                        String skuId = order.getSkuId();
                        if (outerSkuId != null && outerSkuId.trim().length() > 0) {
                            exProdCode = outerSkuId;
                            eitem =  numIid.toString() + "@" + skuId;
                        } else {
                            exProdCode = outerIid;
                            eitem = numIid == null ? "" : numIid + "";            
                        }
                        if (productLocal.get(exProdCode, cuoDtlClone, errorString)) {
                            RecordSet cuoDtlCloneRS = (RecordSet) cuoDtlClone.value;
                            cuoDtlRec.getField("PROD_ID").setNumber(cuoDtlCloneRS.getRecord(0).getField("PROD_ID").getNumber());
                            cuoDtlRec.getField("EX_PROD_CODE").setString(eitem);
                            cuoDtlRec.getField("LINE_NUM").setNumber(new BigDecimal(i));
                                                    
                            BigDecimal QTY = BigDecimal.valueOf(order.getNum().longValue());
                            // INIT_ fields keep the original quantity and list price even for
                            // closed lines; only QTY and VAL drop to zero.
                            BigDecimal INIT_QTY = QTY;
                            // 子交易关闭时，QTY = 0
                            if (orderClosed) {
                                QTY = BigDecimal.ZERO;
                            }
                                                            
                            String PRICE = order.getPrice();
                            // Initial value is list price times original quantity, for example
                            // price 19.90 and quantity 2 give about 39.80.
                            BigDecimal INIT_VAL = new BigDecimal(new BigDecimal(PRICE).doubleValue() * INIT_QTY.doubleValue());
                            BigDecimal TTL_VAL = new BigDecimal(order.getTotalFee());
                            // Same rule as the refresh branch: total fee 59.70 over quantity 3
                            // gives 19.90, and quantity 0 gives 0.
                            BigDecimal PRICE1 = QTY.compareTo(BigDecimal.ZERO) != 0 ? TTL_VAL.divide(QTY, 2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                            cuoDtlRec.getField("INIT_UNIT_PRICE").setNumber(new BigDecimal(PRICE));
                            cuoDtlRec.getField("INIT_DISC_RATE").setNumber(BigDecimal.ONE);
                            cuoDtlRec.getField("INIT_FNL_PRICE").setNumber(new BigDecimal(PRICE));
                            cuoDtlRec.getField("INIT_QTY").setNumber(INIT_QTY);
                            cuoDtlRec.getField("INIT_VAL").setNumber(INIT_VAL);
                            cuoDtlRec.getField("UNIT_PRICE").setNumber(PRICE1);
                            cuoDtlRec.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                            cuoDtlRec.getField("FNL_PRICE").setNumber(PRICE1);
                            cuoDtlRec.getField("QTY").setNumber(QTY);
                            // 子交易关闭时，VAL = 0
                            cuoDtlRec.getField("VAL").setNumber(QTY.compareTo(BigDecimal.ZERO) != 0 ? TTL_VAL : BigDecimal.ZERO);
                            cuoDtlRec.post();
                        } else {
                            throw new Exception(MessageFormat.format(res
                                    .getString("MSG_PROD_CODE_NOT_FOUND_IN_EX_PROD_CODE"),
                                    new Object[] { eitem, exProdCode }));
                        }
                    }
                }
                // add receives six delta sets, but only the first two are filled, from the master
                // and the detail.
                DeltaRecordSet[] xrs = new DeltaRecordSet[6]; 
                for (int i = 0; i < xrs.length; i++) {
                    xrs[i] = new DeltaRecordSet();
                }
                RecordSetHelper.saveToDeltaRecordSet(cuoMaster, xrs[0]);
                RecordSetHelper.saveToDeltaRecordSet(cuoDetail, xrs[1]);
                
                // add writes the new order number into handles, confirm uses that number, and
                // cuoNum is read back from it for the payment lookup below.
                if (!cuoLocal
                        .add(null, xrs, handles, null, errorString)) {
                    throw new Exception((String) errorString.value);
                }
                if (!cuoLocal.confirm(handles.value, null, errorString)) {
                   throw new Exception((String) errorString.value);
                }
                cuoNum = (String)handles.value;
                
                // Marking the progress as CN makes the block below submit the order just created
                // instead of loading it.
                currentProgress = "CN";
            }
            
            // 等待卖家发货时，提交订单并生成收款单
            if (waitSellerSend) {
                // A fresh holder and a six-entry template are created, with only entry 0 filled,
                // to receive the order master from submit or get.
                structures = new VariantHolder();
                TransientRecordSet[] fields = new TransientRecordSet[6]; 
                fields[0] = new TransientRecordSet();
                structures.value = fields;
                // Progress CN means the order is submitted, which also returns its record. Any
                // other progress only loads the order. Either way, entry 0 of structures then
                // holds the order master.
                if (currentProgress != null && currentProgress.equals("CN")) {
                    if (!cuoLocal.submit(handles.value, structures, errorString)) {
                        throw new Exception((String) errorString.value);
                    }
                } else {
                    if (!cuoLocal.get(handles.value, structures, errorString)) {
                        throw new Exception((String) errorString.value);
                    }
                }
                String relDocNum = null;
                // Looks for a payment order linked to this order that is neither reversed nor a
                // reversal. If one is found, the method returns after the submit above, so
                // downloading the trade again while it still awaits shipment does not add a second
                // payment order.
                nstmt.prepare("SELECT A.CPO_NUM, A.EFFECTIVE FROM CPO A WHERE A.REL_DOC_TYPE = :REL_DOC_TYPE AND " +
                		"A.REL_DOC_NUM = :REL_DOC_NUM AND REVERSED = :REVERSED AND IS_REV = :IS_REV");
                nstmt.setString("REL_DOC_TYPE", "CUO");
                nstmt.setString("REL_DOC_NUM", cuoNum);
                nstmt.setString("REVERSED", "F");
                nstmt.setString("IS_REV", "F");
                rs = nstmt.executeQuery();
                if (rs.next()) {
                    relDocNum = rs.getString("CPO_NUM");
                }
                rs.close();
                
                if (relDocNum != null && relDocNum.length() > 0) {
                    return;
                }
                
                // The first master record returned by submit or get is the source for the payment
                // order header.
                Record cuoBack = ((RecordSet[]) structures.value)[0].getRecord(0);
                CustomerPaymentOrderHome cpoLocal = (CustomerPaymentOrderHome) WaiterFactory
                        .getWaiter(CustomerPaymentOrderHome.class);
                fields = new TransientRecordSet[2];
                fields[0] = new TransientRecordSet();
                fields[1] = new TransientRecordSet();
                structures.value = fields;
                if (!cpoLocal.getStructure(structures, errorString)) {
                    throw new Exception((String) errorString.value);
                }
                
                RecordSet cpoMaster = ((RecordSet[]) structures.value)[0];
                RecordSet cpoDetail = ((RecordSet[]) structures.value)[1];
                Record cpoMasterRec = cpoMaster.append();
                // copyFrom fills matching fields from the order. Linkage, dates, the external
                // Alipay number, the total and progress EX are then overridden.
                cpoMasterRec.copyFrom(cuoBack, null);
                cpoMasterRec.getField("REL_DOC_TYPE").setString("CUO");
                cpoMasterRec.getField("REL_DOC_NUM").setString(cuoBack.getField("CUO_NUM").getString());
                // Document and fiscal dates are cleared instead of being inherited from the order
                // record.
                cpoMasterRec.getField("DOC_DATE").setDate(null);
                cpoMasterRec.getField("FSCL_DATE").setDate(null);
                cpoMasterRec.getField("EX_CPO_NUM").setString(trade.getAlipayNo());
                cpoMasterRec.getField("TTL_VAL").setNumber(ttlVal);
                cpoMasterRec.getField("PROGRESS").setString("EX");
                cpoMasterRec.post();
                // A detail line is written only when the paid amount is non-zero. A zero payment
                // gives a payment order with a header and no lines.
                if (ttlVal != null && ttlVal.compareTo(BigDecimal.ZERO) != 0) {
                    Record cpoDtlRec = cpoDetail.append();
                    SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
                    // The payment mode and currency codes come from the system parameters
                    // DEFAULT_PAY_MODE_CODE and HOME_CURRENCY_CODE.
                    String payModeCode = sysParameterHome.getValue("DEFAULT_PAY_MODE_CODE");
                    String homeCurrCode = sysParameterHome.getValue("HOME_CURRENCY_CODE");
                    structures = new VariantHolder();
                    PaymentModeHome payModeHome = (PaymentModeHome)WaiterFactory.getWaiter(PaymentModeHome.class);
                    CurrencyHome currencyHome = (CurrencyHome)WaiterFactory.getWaiter(CurrencyHome.class);
                    BigDecimal payModeId = null;
                    BigDecimal currId = null;
                    BigDecimal exchRate = BigDecimal.ZERO;
                    RecordSet[] payModeFields = new RecordSet[2];
                    payModeFields[0] = new TransientRecordSet();                    
                    structures.value = payModeFields;
                    if (!payModeHome.get(payModeCode, structures, errorString)) {
                        throw new Exception((String) errorString.value);
                    }
                    // The payment mode service fills a RecordSet array, and PAY_MODE_ID is read
                    // from record 0 of entry 0.
                    payModeId = ((RecordSet[]) structures.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber();
                    
                    // The currency service uses a single record set rather than an array, so the
                    // holder is reset to one before the call.
                    structures.value = new TransientRecordSet();
                    if (!currencyHome.get(homeCurrCode, structures, errorString)) {
                        throw new Exception((String) errorString.value);
                    }
                    currId = ((RecordSet) structures.value).getRecord(0).getField("CURR_ID").getNumber();
                    exchRate = ((RecordSet) structures.value).getRecord(0).getField("EXCH_RATE").getNumber();
                    // A missing exchange rate is treated as 0, which selects the unconverted
                    // branch below.
                    if (exchRate == null) {
                        exchRate = BigDecimal.ZERO;
                    }
                    cpoDtlRec.getField("LINE_NUM").setNumber(BigDecimal.ONE);
                    cpoDtlRec.getField("PAY_MODE_ID").setNumber(payModeId);
                    cpoDtlRec.getField("CURR_ID").setNumber(currId);
                    cpoDtlRec.getField("EXCH_RATE").setNumber(exchRate);
                    // With rate 0, PAY_VAL equals the paid amount. Otherwise the amount is divided
                    // by the rate to 2 places, rounding half up: 100.00 at rate 2 gives 50.00.
                    // ORG_PAY_VAL always keeps the unconverted amount.
                    if (cpoDtlRec.getField("EXCH_RATE").getNumber().compareTo(BigDecimal.ZERO) == 0) {
                        cpoDtlRec.getField("PAY_VAL").setNumber(ttlVal);
                    } else {
                        cpoDtlRec.getField("PAY_VAL").setNumber(ttlVal.divide(cpoDtlRec.getField("EXCH_RATE").getNumber(), 2, BigDecimal.ROUND_HALF_UP));
                    }
                    cpoDtlRec.getField("ORG_PAY_VAL").setNumber(ttlVal);
                    cpoDtlRec.post();
                } 
                // add receives three delta sets, and only the master and detail slots are filled.
                DeltaRecordSet[] xrs = new DeltaRecordSet[3]; 
                for (int i = 0; i < xrs.length; i++) {
                    xrs[i] = new DeltaRecordSet();
                }
                RecordSetHelper.saveToDeltaRecordSet(cpoMaster, xrs[0]);
                RecordSetHelper.saveToDeltaRecordSet(cpoDetail, xrs[1]);
                // The payment order is only added here; no confirm call follows.
                if (!cpoLocal.add(null, xrs, handles, null, errorString)) {
                    throw new Exception((String) errorString.value);
                }
            }
            
        } catch (Exception e) {
            // Every exception is rethrown as a plain Exception: the formatted download-error text
            // with the trade id, followed by the original message. The original exception is not
            // attached as a cause.
            throw new Exception(MessageFormat.format(res
                    .getString("MSG_EXTERNAL_ORDER_DOWNLOAD_HAS_EROOR"), new Object[] {
                            trade.getTid().toString() })
                    + e.getMessage());
        } finally {
            // Closes the result set and statement on every exit, including the early returns and
            // thrown errors.
            if (rs != null) {
                rs.close();
            }
            if (nstmt != null) {
                nstmt.close();
            }
        }
    }
    
}
