/*
 * Stand-in waiter for the retail product's Product, written for this project from its callers;
 * not the original library. Reads table PROD (PROD_ID, PROD_CODE, PROD_NAME).
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.text.MessageFormat;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProductWaiter implements ProductHome {
    static final String PROD_QUERY = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_NAME FROM PROD A";

    @Override
    public boolean get(String productCode, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet data = (RecordSet) result.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare(PROD_QUERY + " WHERE A.PROD_CODE = :PROD_CODE");
            st.setString("PROD_CODE", productCode);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), data);
            st.close();
            if (data.recordCount() == 0) {
                throw new IllegalArgumentException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("PROD.PROD_CODE"), productCode));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean list(HashMap<String, Object> options, VariantHolder result, VariantHolder error) {
        try {
            if (result.value == null) {
                result.value = new TransientRecordSet();
            }
            HashMap<String, String> alias = new HashMap<>();
            alias.put("PROD_ID", "A.PROD_ID");
            alias.put("PROD_CODE", "A.PROD_CODE");
            alias.put("PROD_NAME", "A.PROD_NAME");
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(st, PROD_QUERY, "", "", "", "A.PROD_CODE", options, alias);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), (RecordSet) result.value);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
