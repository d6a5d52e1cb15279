// Stand-in for com.jalratro.econnect.homeintf.ConsoleHome, written for this project from its callers; not the original library.
package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.intf.Console;

/** The console as other waiters use it (e.g. to kill a session of this service). */
public interface ConsoleHome extends Console {
}
