// Part of the stand-in for com.jalratro.econnect (serves intf.Command), written for this project; not the original library.
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Command;

import java.util.HashMap;

/**
 * The console's command language; each command gives text. Needs an administrator, as the
 * console does.
 * <pre>
 * help                       this list
 * now                        the service's time
 * services                   the services and their state
 * sessions                   the sessions of all services
 * handlers                   the calls running now
 * tasks                      the schedulers and their tasks
 * journal [n]                the last n (default 50) lines of the server's log
 * start|pause|resume|close &lt;service&gt;
 * kill|trace|untrace &lt;session&gt;
 * gc                         runs the garbage collector
 * </pre>
 */
public class CommandWaiter implements Command {

    public boolean execute(String command, VariantHolder<Object> result, Object input, VariantHolder<String> message) {
        try {
            ConsoleWaiter.checkAdministrator();

            String[] words = command == null ? new String[0] : command.trim().split("\\s+");
            String verb = words.length == 0 ? "" : words[0].toLowerCase();
            String argument = words.length > 1 ? words[1] : null;
            ConsoleWaiter console = new ConsoleWaiter();
            VariantHolder<Object> value = new VariantHolder<Object>();
            VariantHolder<String> error = new VariantHolder<String>();
            boolean ok = true;
            String text;

            if (verb.equals("") || verb.equals("help")) {
                text = "help, now, services, sessions, handlers, tasks, journal [n], start|pause|resume|close <service>, "
                        + "kill|trace|untrace <session>, gc";
            } else if (verb.equals("now")) {
                ok = console.now(value, error);
                text = String.valueOf(value.value);
            } else if (verb.equals("services")) {
                ok = console.listService(value, error);
                text = table(value.value);
            } else if (verb.equals("sessions")) {
                ok = console.who(new HashMap<String, Object>(), value, error);
                text = table(value.value);
            } else if (verb.equals("handlers")) {
                ok = console.listHandler(new HashMap<String, Object>(), value, error);
                text = table(value.value);
            } else if (verb.equals("tasks")) {
                ok = console.listScheduler(value, error);
                text = table(value.value);
            } else if (verb.equals("journal")) {
                int n = argument == null ? 50 : Integer.parseInt(argument);
                StringBuilder sb = new StringBuilder();
                java.util.List<String> lines = ConsoleWaiter.server().getJournal();

                for (int i = Math.max(0, lines.size() - n); i < lines.size(); i++) {
                    sb.append(lines.get(i)).append('\n');
                }
                text = sb.toString();
            } else if (verb.equals("start") || verb.equals("pause") || verb.equals("resume") || verb.equals("close")) {
                need(argument, verb);
                if (verb.equals("start")) {
                    ok = console.startService(argument, error);
                } else if (verb.equals("pause")) {
                    ok = console.pauseService(argument, false, error);
                } else if (verb.equals("resume")) {
                    ok = console.resumeService(argument, error);
                } else {
                    ok = console.closeService(argument, error);
                }
                text = verb + " " + argument + ": done";
            } else if (verb.equals("kill") || verb.equals("trace") || verb.equals("untrace")) {
                need(argument, verb);
                String[] ids = new String[] { argument };

                ok = verb.equals("kill") ? console.kill(ids, error)
                        : verb.equals("trace") ? console.trace(ids, error) : console.untrace(ids, error);
                text = verb + " " + argument + ": done";
            } else if (verb.equals("gc")) {
                ok = console.gc(error);
                text = "gc: done";
            } else {
                throw new Exception("Unknown command: " + verb + " (try help)");
            }

            if (!ok) {
                message.value = error.value;
                return false;
            }

            result.value = text;
            return true;
        } catch (Exception e) {
            ConsoleWaiter.fail(message, e);
            return false;
        }
    }

    private static void need(String argument, String verb) throws Exception {
        if (argument == null) {
            throw new Exception(verb + " needs an argument.");
        }
    }

    /** A RecordSet as tab-separated lines with a header. */
    private static String table(Object value) {
        if (!(value instanceof RecordSet)) {
            return String.valueOf(value);
        }

        RecordSet rs = (RecordSet) value;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < rs.getFormat().fieldCount(); i++) {
            sb.append(i == 0 ? "" : "\t").append(rs.getFormat().getField(i).getName());
        }
        sb.append('\n');
        for (int r = 0; r < rs.recordCount(); r++) {
            Record record = rs.getRecord(r);

            for (int i = 0; i < record.fieldCount(); i++) {
                sb.append(i == 0 ? "" : "\t").append(record.getField(i).getString());
            }
            sb.append('\n');
        }

        return sb.toString();
    }
}
