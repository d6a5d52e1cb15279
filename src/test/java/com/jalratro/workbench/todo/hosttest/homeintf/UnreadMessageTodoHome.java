package com.jalratro.workbench.todo.hosttest.homeintf;

import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Test host (not part of the program): a to-do enquiry class as the business modules outside this
 * repository supply them; SYS_TTP.ENQUIRY names this interface.
 */
public interface UnreadMessageTodoHome extends SysTodoHome {
}
