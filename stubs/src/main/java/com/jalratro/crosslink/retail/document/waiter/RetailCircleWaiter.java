/*
 * Stand-in waiter for the retail product's RetailCircle, written for this project from its
 * callers; not the original library. Reads tables RCC (RCC_ID, RCC_NAME) and SHOP_XRCC (SHOP_ID,
 * RCC_ID), the circles each shop belongs to.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class RetailCircleWaiter implements RetailCircleHome {

    @Override
    public boolean listByShop(BigDecimal shopId, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT A.RCC_ID, B.RCC_NAME FROM (SHOP_XRCC A INNER JOIN RCC B ON (A.RCC_ID = B.RCC_ID))"
                    + " WHERE A.SHOP_ID = :SHOP_ID ORDER BY A.RCC_ID");
            st.setBigDecimal("SHOP_ID", shopId);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), (RecordSet) result.value);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
