/*
 * Stand-in waiter for the retail product's CashRegister, written for this project from its
 * callers; not the original library. Reads table CSH_RGST (MACH_ID, UNIT_ID, SHOP_ID) joined with
 * SHOP.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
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
import java.util.Arrays;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CashRegisterWaiter implements CashRegisterHome {
    static final String CASH_REGISTER_QUERY = "SELECT A.MACH_ID, A.UNIT_ID, A.SHOP_ID, B.SHOP_CODE, B.SHOP_NAME"
            + " FROM (CSH_RGST A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID))";

    @Override
    public boolean get(Object key, VariantHolder result, VariantHolder error) {
        try {
            Object[] keys = (Object[]) key;
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet data = (RecordSet) result.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare(CASH_REGISTER_QUERY + " WHERE A.MACH_ID = :MACH_ID AND A.UNIT_ID = :UNIT_ID");
            st.setString("MACH_ID", (String) keys[0]);
            st.setBigDecimal("UNIT_ID", (BigDecimal) keys[1]);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), data);
            st.close();
            if (data.recordCount() == 0) {
                throw new IllegalArgumentException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("CSH_RGST.MACH_ID"),
                        Arrays.toString(keys)));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
