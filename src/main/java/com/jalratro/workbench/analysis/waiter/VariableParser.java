/*
 * Evaluates built-in variable names to text, such as session ids, the current date or time, and a
 * unit id list from SysUserPaHome. The one-argument get splits an expression like "name(args)"
 * into an upper-cased name and its argument text. It then passes both to the protected get, which
 * chooses a branch by name. Session values come from the WaiterFactory session context. The two
 * SysUserPaHome calls turn a failed check into an exception that carries the returned message.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VariableParser implements VariableParsable {
    /**
     * A shared instance; the class has no instance state.
     */
    public static VariableParsable defaultParser = new VariableParser();

    /**
     * Throws for any name not listed here. Only PRIV_UNIT_LIST uses the argument text, which it
     * passes to examine.
     */
    protected String get(
        String variable,
        String arguments
    ) throws Exception {
        String result;
        if (variable.equalsIgnoreCase("PRIV_UNIT_LIST")) {
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                WaiterFactory.getWaiter(SysUserPaHome.class);
            Object[] args = { 
                WaiterFactory.getSession().getContext().getTopic("USER_ID"),
                WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
            };
            VariantHolder errorMessageHolder = new VariantHolder();
            VariantHolder ignoreHolder = new VariantHolder();
            VariantHolder unitIdnListHolder = new VariantHolder();
            if (sysUserPaHome.examine(
                    args, arguments, ignoreHolder, unitIdnListHolder,
                    errorMessageHolder)) {
                // When examine says to ignore the check the result is empty, while an empty unit
                // list gives "#".
                if ((Boolean)ignoreHolder.value) {
                    result = "";
                } else {
                    BigDecimal[] unitIdnList =
                        (BigDecimal[])unitIdnListHolder.value;
                    if (unitIdnList.length != 0) {
                        StringBuffer s = new StringBuffer();
                        // Ids are joined with ';', the separator that array parameters split on,
                        // so units 3 and 7 give "3;7".
                        for (int i = 0; i < unitIdnList.length; i++) {
                            if (i > 0) {
                                s.append(';');
                            }
                            s.append(unitIdnList[i]);
                        }
                        return s.toString();
                    } else {
                        result = "#";
                    }
                }
            } else {
                throw new Exception((String)errorMessageHolder.value);
            }
        } else if (variable.equals("PRIV_START_DATE")) {
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                WaiterFactory.getWaiter(SysUserPaHome.class);
            Object[] args = { 
                WaiterFactory.getSession().getContext().getTopic("USER_ID"),
                WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
            };
            VariantHolder errorMessageHolder = new VariantHolder();
            VariantHolder startDateHolder = new VariantHolder();
            if (sysUserPaHome.getStartingDate(
                    args, startDateHolder, errorMessageHolder)) {
                // A missing starting date yields an empty string.
                if (startDateHolder.value == null) {
                    result = "";
                } else {
                    result = new SimpleDateFormat("yyyyMMdd").format(
                        (Date)startDateHolder.value);
                }
            } else {
                throw new Exception((String)errorMessageHolder.value);
            }
        } else if (variable.equals("OWNER_ID")) {
            result = ((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")).toString();
        } else if (variable.equals("USER_ID")) {
            result = ((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID")).toString();
        } else if (variable.equals("DATE")) {
            // Dates use the yyyyMMdd pattern in the default time zone.
            result = new SimpleDateFormat("yyyyMMdd").format(new Date());
        } else if (variable.equals("TIME")) {
            result = new SimpleDateFormat("HHmmss").format(new Date());
        } else if (variable.equals("NOW")) {
            result = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        } else if (variable.equals("YEAR")) {
            result = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        } else if (variable.equals("MONTH")) {
            // Calendar counts months from 0, so March gives 3; neither month nor day is
            // zero-padded.
            result = Integer.toString(Calendar.getInstance().get(Calendar.MONTH)
                + 1);
        } else if (variable.equals("DAY")) {
            result = Integer.toString(
                Calendar.getInstance().get(Calendar.DATE));
        } else if (variable.equals("FIRST_DAY_OF_YEAR")) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // clear() also zeroes the time fields, so the date built is midnight on the first day
            // of the current year.
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DATE, 1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else if (variable.equals("LAST_DAY_OF_YEAR")) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            c.clear();
            // The first day of next year minus one day is the 31st of December of this year.
            c.set(Calendar.YEAR, year + 1);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DATE, 1);
            c.add(Calendar.DATE, -1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else if (variable.equals("FIRST_DAY_OF_MONTH")) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, 1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else if (variable.equals("LAST_DAY_OF_MONTH")) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, 1);
            // The first of the month, plus one month, minus one day, is the month's last day, so
            // February gives 28 or 29 depending on the year.
            c.add(Calendar.MONTH, 1);
            c.add(Calendar.DATE, -1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else if (variable.equals("YESTERDAY")) {
            Calendar c = Calendar.getInstance();
            // Only the day moves; the time of day is kept but not formatted.
            c.add(Calendar.DATE, -1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else if (variable.equals("TOMORROW")) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, 1);
            result = new SimpleDateFormat("yyyyMMdd").format(c.getTime());
        } else {
            throw new Exception("Unknown variable: " + variable);
        }
        return result;
    }

    public String get(
        String variable
    ) throws Exception {
        String name;
        String arguments = "";
        // Arguments are the text between the first '(' and the first ')', and stay empty if ')' is
        // missing or comes first. Only the name is upper-cased, so "priv_unit_list(x)" runs
        // PRIV_UNIT_LIST with "x".
        int argumentsStart = variable.indexOf('(');
        if (argumentsStart >= 0) {
            name = variable.substring(0, argumentsStart).toUpperCase();
            int argumentsEnd = variable.indexOf(')');
            if (argumentsEnd > argumentsStart) {
                arguments = variable.substring(
                    argumentsStart + 1, argumentsEnd);
            }
        } else {
            name = variable.toUpperCase();
        }
        return this.get(name, arguments);
    }
}
