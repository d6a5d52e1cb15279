/*
 * Stand-in waiter for the retail product's Shop, written for this project from its callers; not
 * the original library. Reads table SHOP (SHOP_ID, UNIT_ID, SHOP_CODE, SHOP_NAME).
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.text.MessageFormat;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ShopWaiter implements ShopHome {
    static final String SHOP_QUERY = "SELECT A.SHOP_ID, A.UNIT_ID, A.SHOP_CODE, A.SHOP_NAME FROM SHOP A";

    @Override
    public boolean get(Object key, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new RecordSet[] { new TransientRecordSet() };
            }
            RecordSet shop = ((RecordSet[]) result.value)[0];
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare(SHOP_QUERY + " WHERE A.SHOP_ID = :SHOP_ID");
            st.setBigDecimal("SHOP_ID", key instanceof BigDecimal ? (BigDecimal) key : new BigDecimal(key.toString()));
            RecordSetHelper.loadFromResultSet(st.executeQuery(), shop);
            st.close();
            if (shop.recordCount() == 0) {
                throw new IllegalArgumentException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("SHOP.SHOP_ID"), key));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
