/*
 * Starts the given command string as a separate process and does not wait for it.
 */
package com.jalratro.workbench.client;

public class CommandExecutor {
    public static void execute(String command) throws Exception {
        Runtime.getRuntime().exec(command);
    }
}
