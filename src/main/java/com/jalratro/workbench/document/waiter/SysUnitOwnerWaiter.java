/*
 * Keeps the per-owner numbering of units in SYS_UNIT_OWNER, one row per unit and owner pair.
 * Removing a link sets DELETED to "T" instead of deleting the row. A unit number must be unique
 * among an owner's live rows. Because removed rows keep their UNIT_NUM, add and setNumber first
 * rename a removed row that holds the wanted number to "#" followed by its unit ID, which frees
 * the number. Every statement runs on TxUnit.getConnection(), so a rename and the write that
 * follows it share the caller's connection.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ResourceBundle;

public class SysUnitOwnerWaiter implements SysUnitOwnerHome {
    /**
     * Message texts come from the Res bundle in this package, loaded once when the class is
     * initialised.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
            SysUnitOwnerWaiter.class.getPackage().getName() + ".Res");

    /**
     * Links unitId to ownerId under unitNum, reviving a removed row for the pair if one exists.
     * Throws DataException when the pair is already live or when another live unit of the owner
     * holds unitNum.
     */
    public void add(BigDecimal unitId, BigDecimal ownerId, String unitNum)
            throws Exception {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        statement.prepare("SELECT DELETED FROM SYS_UNIT_OWNER" +
                          " WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setBigDecimal("OWNER_ID", ownerId);

        ResultSet rs = statement.executeQuery();
        // found is also true for a removed pair; it decides below between the reviving UPDATE and
        // the INSERT.
        boolean found = rs.next();
        boolean deleted = false;

        if (found) {
            deleted = BoolStr.getBoolean(rs.getString("DELETED"));
            rs.close();

            if (!deleted) {
                statement.close();
                throw new DataException(messages.getString(
                                                "MSG_UNIT_HAS_EXISTED_IN_THE_OWNER"));
            }
        } else {
            rs.close();
        }

        // Second check: which row of this owner, if any, already uses unitNum. A live holder found
        // here is always another unit, because a live row for this same pair was already rejected
        // above.
        statement.prepare(
                "SELECT UNIT_ID, DELETED FROM SYS_UNIT_OWNER" +
                " WHERE OWNER_ID = :OWNER_ID AND UNIT_NUM = :UNIT_NUM");
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setString("UNIT_NUM", unitNum);

        rs = statement.executeQuery();

        boolean conflict = rs.next();

        if (conflict) {
            BigDecimal otherUnitId = rs.getBigDecimal("UNIT_ID");

            deleted = BoolStr.getBoolean(rs.getString("DELETED"));
            rs.close();

            // A removed holder is not a conflict. If it belongs to another unit, it is renamed:
            // for example, owner 7 adding unit 5 as "A1" while removed unit 9 holds "A1" turns
            // unit 9's number into "#9". If it is this same unit, the reviving UPDATE below
            // rewrites its number anyway.
            if (deleted) {
                if (otherUnitId.compareTo(unitId) != 0) {

                    // Fixes the existing conflict record.
                    statement.prepare(
                            "UPDATE SYS_UNIT_OWNER SET UNIT_NUM = :NEW_UNIT_NUM" +
                            " WHERE OWNER_ID = :OWNER_ID AND UNIT_NUM = :UNIT_NUM");
                    statement.setBigDecimal("OWNER_ID", ownerId);
                    statement.setString("UNIT_NUM", unitNum);
                    statement.setString("NEW_UNIT_NUM",
                                        "#" + otherUnitId.toString());
                    statement.executeUpdate();
                }
                conflict = false;
            }
        } else {
            rs.close();
        }

        statement.close();

        // Reached only with a live holder from another unit; no rename has run in that case, so
        // nothing was written.
        if (conflict) {
            throw new DataException(messages.getString(
                                            "MSG_UNIT_NUMBER_HAS_EXISTED_IN_THE_OWNER"));
        }

        // Adds or updates the unit information.
        if (!found) {
            statement.prepare("INSERT INTO SYS_UNIT_OWNER" +
                              " (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES" +
                              " (:UNIT_ID, :OWNER_ID, :UNIT_NUM, :DELETED)");
        } else {
            statement.prepare("UPDATE SYS_UNIT_OWNER" +
                              " SET UNIT_NUM = :UNIT_NUM, DELETED = :DELETED" +
                              " WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
        }
        // INSERT and UPDATE take the same four parameters. DELETED is always "F", so a revived row
        // becomes live again with the new number.
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setString("UNIT_NUM", unitNum);
        statement.setString("DELETED", "F");
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Marks the pair removed but keeps its UNIT_NUM. A pair with no row changes nothing and raises
     * no error.
     */
    public void remove(BigDecimal unitId, BigDecimal ownerId) throws Exception {

        // Updates the unit information.
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        statement.prepare("UPDATE SYS_UNIT_OWNER SET DELETED = :DELETED " +
                          " WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setBigDecimal("OWNER_ID", ownerId);
        statement.setString("DELETED", "T");
        statement.executeUpdate();
        statement.close();
    }

    /**
     * Loads the live links of unitId, one per owner, into the RecordSet held by result. Errors go
     * into message and false is returned.
     */
    public boolean list(BigDecimal unitId, VariantHolder<Object> result,
                        VariantHolder<String> message) {
        try {
            RecordSet records = (RecordSet) result.value;

            // Retrieves the records.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT UNIT_ID, OWNER_ID, UNIT_NUM FROM SYS_UNIT_OWNER" +
                    " WHERE UNIT_ID = :UNIT_ID AND DELETED = :DELETED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("DELETED", "F");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        }
        return false;
    }

    /**
     * Copies the pair's UNIT_NUM into result whether the row is removed or not. With no row,
     * result is left unchanged and true is still returned.
     */
    public boolean getNumber(BigDecimal unitId, BigDecimal ownerId,
                             VariantHolder<String> result,
                             VariantHolder<String> message) throws RemoteException {
        try {
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT UNIT_ID, OWNER_ID, UNIT_NUM FROM SYS_UNIT_OWNER "
                    + " WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("OWNER_ID", ownerId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                result.value = rs.getString("UNIT_NUM");
            }

            rs.close();
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        }
        return false;
    }

    /**
     * Changes unitId's number under ownerId to unitNum. A removed row of another unit holding
     * unitNum is first renamed to "#" plus its unit ID. A live holder raises the DataException
     * below, which the catch turns into message and a false result.
     */
    public boolean setNumber(BigDecimal unitId, BigDecimal ownerId,
                             String unitNum, VariantHolder<String> message) throws
            RemoteException {
        try {
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // UNIT_ID <> :UNIT_ID skips the unit's own row, so giving a unit the number it already
            // has finds no conflict.
            statement.prepare(
                    "SELECT UNIT_ID, DELETED FROM SYS_UNIT_OWNER" +
                    " WHERE OWNER_ID = :OWNER_ID AND UNIT_NUM = :UNIT_NUM" +
                    " AND UNIT_ID <> :UNIT_ID");
            statement.setBigDecimal("OWNER_ID", ownerId);
            statement.setString("UNIT_NUM", unitNum);
            statement.setBigDecimal("UNIT_ID", unitId);

            ResultSet rs = statement.executeQuery();
            boolean conflict = rs.next();

            if (conflict) {
                BigDecimal otherUnitId = rs.getBigDecimal("UNIT_ID");
                boolean deleted = BoolStr.getBoolean(rs.getString("DELETED"));

                rs.close();

                if (deleted) {

                    // Fixes the existing conflict record.
                    statement.prepare(
                            "UPDATE SYS_UNIT_OWNER SET UNIT_NUM = :NEW_UNIT_NUM" +
                            " WHERE OWNER_ID = :OWNER_ID AND UNIT_NUM = :UNIT_NUM");
                    statement.setBigDecimal("OWNER_ID", ownerId);
                    statement.setString("UNIT_NUM", unitNum);
                    statement.setString("NEW_UNIT_NUM",
                                        "#" + otherUnitId);
                    statement.executeUpdate();
                    conflict = false;
                }
            } else {
                rs.close();
            }

            statement.close();

            if (conflict) {
                throw new DataException(messages.getString(
                        "MSG_UNIT_NUMBER_HAS_EXISTED_IN_THE_OWNER"));
            }

            // If the pair has no row, this update changes nothing and true is still returned.
            statement.prepare(
                    "UPDATE SYS_UNIT_OWNER SET UNIT_NUM = :UNIT_NUM "
                    + " WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
            statement.setString("UNIT_NUM", unitNum);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("OWNER_ID", ownerId);

            statement.executeUpdate();
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
        }
        return false;
    }

    /**
     * Returns the pair's UNIT_NUM whether the row is removed or not, or "#" when no row exists.
     * Any failure is rethrown as IllogicException carrying only the original message.
     */
    public String getNumber(BigDecimal unitId, BigDecimal ownerId) throws
            Exception {
        try {
            String number = "#";
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT UNIT_NUM FROM SYS_UNIT_OWNER "
                    + "WHERE UNIT_ID = :UNIT_ID AND OWNER_ID = :OWNER_ID");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("OWNER_ID", ownerId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                number = rs.getString("UNIT_NUM");
            }

            rs.close();
            statement.close();

            return number;
        } catch (Exception e) {
            throw new IllogicException(e.getMessage());
        }
    }
}
