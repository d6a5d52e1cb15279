/*
 * Stand-in waiter for the retail product's Currency, written for this project from its callers;
 * not the original library. Reads table CURR (CURR_ID, CURR_CODE, CURR_NAME, EXCH_RATE).
 */
package com.jalratro.crosslink.finance.config.waiter;

import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.text.MessageFormat;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CurrencyWaiter implements CurrencyHome {

    @Override
    public boolean get(String currencyCode, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet data = (RecordSet) result.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT A.CURR_ID, A.CURR_CODE, A.CURR_NAME, A.EXCH_RATE FROM CURR A"
                    + " WHERE A.CURR_CODE = :CURR_CODE");
            st.setString("CURR_CODE", currencyCode);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), data);
            st.close();
            if (data.recordCount() == 0) {
                throw new IllegalArgumentException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("CURR.CURR_CODE"), currencyCode));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
