/*
 * Serves server-side time, the database type and a session token. now asks the kernel plug-in
 * waiter for the current time of the session's owner. date, time and sessionToken all derive from
 * now, so they follow that clock rather than this JVM's. Failures are rethrown as RemoteException
 * carrying formatted text.
 */
package com.jalratro.workbench.waiter;

import com.jalratro.econnect.db.Database;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

public class SysInformationWaiter implements SysInformationHome {
    public SysInformationWaiter() {
    }

    @Override
    public Date now() throws RemoteException {
        try {
            return ((KernelPlugInHome) WaiterFactory
                    .getWaiter(KernelPlugInHome.class))
                    .now(WaiterFactory.getSession().getOwner());
        } catch(Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    @Override
    public Date date() throws RemoteException {
        java.util.Calendar cld = Calendar.getInstance();
        cld.setTime(now());
        int year = cld.get(Calendar.YEAR), month = cld.get(Calendar.MONTH), day = cld
                .get(Calendar.DATE);
        // Clearing and then setting only year, month and day yields midnight of that day in the
        // default time zone.
        cld.clear();
        cld.set(year, month, day);
        return cld.getTime();
    }

    @Override
    public Date time() throws RemoteException {
        java.util.Calendar cld = Calendar.getInstance();
        cld.setTime(now());
        // Hour, minute, second and millisecond are kept, and all other fields are cleared.
        int hour = cld.get(Calendar.HOUR_OF_DAY), minute = cld.get(Calendar.MINUTE), second = cld
                .get(Calendar.SECOND), milli = cld.get(Calendar.MILLISECOND);
        // After clear, the date fields fall back to 1 January 1970, so the result carries only the
        // time of day in the default time zone.
        cld.clear();
        cld.set(Calendar.HOUR_OF_DAY, hour);
        cld.set(Calendar.MINUTE, minute);
        cld.set(Calendar.SECOND, second);
        cld.set(Calendar.MILLISECOND, milli);
        return cld.getTime();
    }

    @Override
    public String dbms() throws RemoteException {
        try {
            return Database.getDbms(TxUnit.getConnection());
        } catch(Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    @Override
    public String sessionToken() throws RemoteException {
        try {
            // Seconds since the epoch modulo 100000000 leave at most 8 digits; 1712345678 s gives
            // 12345678. ms is negative only for instants before the epoch, and then the first
            // digit becomes a letter, so '1' becomes 'B'.
            long ms = now().getTime() / 1000 % 100000000;
            String n = Long.toString(Math.abs(ms));
            if(ms < 0)
                n = (char) ('A' + n.charAt(0) - '0') + n.substring(1);
            int len = n.length();
            // Left-pads with spaces to exactly 8 characters so the encrypted input has a fixed
            // width; "4567" becomes "    4567".
            if(len < 8)
                n = StringUtilities.stringOfChar(' ', 8 - len) + n;
            // The GLOBAL_SESSION_ID topic must be a BigDecimal. Any other type, or a missing
            // topic, throws and surfaces as a RemoteException.
            String s1 = Encrypter.encrypt(n, ((BigDecimal) WaiterFactory
                    .getSession().getContext()
                    .getTopic("GLOBAL_SESSION_ID")).toString());
            String s2 = Encrypter.encrypt(n);
            // The token is s2's first 8 characters, then s1, then the rest of s2. An s2 shorter
            // than 8 characters throws and is rethrown as a RemoteException.
            return s2.substring(0, 8) + s1 + s2.substring(8);
        } catch(Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }
}
