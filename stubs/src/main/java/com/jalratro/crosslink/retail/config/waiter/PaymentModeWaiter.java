/*
 * Stand-in waiter for the retail product's PaymentMode, written for this project from its
 * callers; not the original library. Reads table PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE,
 * PAY_MODE_NAME).
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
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
public class PaymentModeWaiter implements PaymentModeHome {

    @Override
    public boolean get(String payModeCode, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new RecordSet[] { new TransientRecordSet() };
            }
            RecordSet data = ((RecordSet[]) result.value)[0];
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT A.PAY_MODE_ID, A.PAY_MODE_CODE, A.PAY_MODE_NAME FROM PAY_MODE A"
                    + " WHERE A.PAY_MODE_CODE = :PAY_MODE_CODE");
            st.setString("PAY_MODE_CODE", payModeCode);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), data);
            st.close();
            if (data.recordCount() == 0) {
                throw new IllegalArgumentException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("PAY_MODE.PAY_MODE_CODE"),
                        payModeCode));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
