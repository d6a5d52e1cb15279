/*
 * Stand-in waiter for the retail product's ExternalSystemControl, written for this project from
 * its callers; not the original library. Keeps the texts in table EX_SYS_CTRL (EX_SYS_ID, OBJ_ID,
 * ATTR_NAME, ATTR_VAL).
 */
package com.jalratro.crosslink.retail.external.waiter;

import com.jalratro.crosslink.retail.external.homeintf.ExternalSystemControlHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExternalSystemControlWaiter implements ExternalSystemControlHome {

    @Override
    public boolean fetch(String exSysId, BigDecimal objectId, String attribute, VariantHolder value,
            VariantHolder error) {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            if (attribute != null) {
                st.prepare("SELECT ATTR_VAL FROM EX_SYS_CTRL WHERE EX_SYS_ID = :EX_SYS_ID AND OBJ_ID = :OBJ_ID"
                        + " AND ATTR_NAME = :ATTR_NAME");
                st.setString("ATTR_NAME", attribute);
            } else {
                st.prepare("SELECT ATTR_VAL FROM EX_SYS_CTRL WHERE EX_SYS_ID = :EX_SYS_ID AND OBJ_ID = :OBJ_ID"
                        + " ORDER BY ATTR_NAME");
            }
            st.setString("EX_SYS_ID", exSysId);
            st.setBigDecimal("OBJ_ID", objectId);
            ResultSet rs = st.executeQuery();
            StringBuilder text = null;
            while (rs.next()) {
                String v = rs.getString("ATTR_VAL");
                if (v == null || v.isEmpty()) {
                    continue;
                }
                if (text == null) {
                    text = new StringBuilder(v);
                } else {
                    text.append(';').append(v);
                }
            }
            rs.close();
            st.close();
            value.value = text == null ? null : text.toString();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean store(String exSysId, BigDecimal objectId, String attribute, String value, VariantHolder error) {
        try {
            if (exSysId == null || objectId == null || attribute == null) {
                throw new IllegalArgumentException("External system, object and attribute are required.");
            }
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("UPDATE EX_SYS_CTRL SET ATTR_VAL = :ATTR_VAL WHERE EX_SYS_ID = :EX_SYS_ID"
                    + " AND OBJ_ID = :OBJ_ID AND ATTR_NAME = :ATTR_NAME");
            st.setString("ATTR_VAL", value);
            st.setString("EX_SYS_ID", exSysId);
            st.setBigDecimal("OBJ_ID", objectId);
            st.setString("ATTR_NAME", attribute);
            if (st.executeUpdate() == 0) {
                st.prepare("INSERT INTO EX_SYS_CTRL (EX_SYS_ID, OBJ_ID, ATTR_NAME, ATTR_VAL)"
                        + " VALUES (:EX_SYS_ID, :OBJ_ID, :ATTR_NAME, :ATTR_VAL)");
                st.setString("EX_SYS_ID", exSysId);
                st.setBigDecimal("OBJ_ID", objectId);
                st.setString("ATTR_NAME", attribute);
                st.setString("ATTR_VAL", value);
                st.executeUpdate();
            }
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
