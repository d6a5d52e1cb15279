/*
 * Implements the enquiry that the to-do console calls for each subscribed type. It counts SYS_MSG
 * rows joined to SYS_MSG_RCVR that are sent, unread and not deleted for the subscriber, limited to
 * the given units when any are passed. The count and a parameter string go back through holders.
 * Any exception becomes a false return with its message in error.
 */
package com.jalratro.workbench.todo.hosttest.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.todo.hosttest.homeintf.UnreadMessageTodoHome;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Counts the subscriber's unread messages; with sending units, only messages of those units. The
 * parameter string tells the function what was counted.
 */
public class UnreadMessageTodoWaiter implements UnreadMessageTodoHome {
	@Override
	public boolean enquireTodo(Object subscriber, String todoId, BigDecimal[] unitIds, VariantHolder<Integer> count,
			VariantHolder<String> parmStr, VariantHolder<String> error) {
		try {
			StringBuilder units = new StringBuilder();
			// For two units this builds " AND A.UNIT_ID IN (:U0, :U1"; the closing parenthesis is
			// appended in the query text. With null or no units, the filter is left out and all
			// units count.
			for (int i = 0; unitIds != null && i < unitIds.length; i++) {
				units.append(i == 0 ? " AND A.UNIT_ID IN (:U0" : ", :U" + i);
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare("SELECT COUNT(*) AS CNT FROM SYS_MSG A INNER JOIN SYS_MSG_RCVR B"
					+ " ON (A.UNIT_ID = B.UNIT_ID AND A.MSG_ID = B.MSG_ID)"
					+ " WHERE A.SENT = 'T' AND B.RCVR_ID = :RCVR_ID AND B.READ_MARK = 'F' AND B.DELETED = 'F'"
					+ (units.length() > 0 ? units + ")" : ""));
			// The subscriber is an array whose first element is the receiver's id.
			statement.setBigDecimal("RCVR_ID", (BigDecimal) ((Object[]) subscriber)[0]);
			for (int i = 0; unitIds != null && i < unitIds.length; i++) {
				statement.setBigDecimal("U" + i, unitIds[i]);
			}
			ResultSet result = statement.executeQuery();
			// COUNT(*) yields exactly one row, so the single next() is enough.
			result.next();
			count.value = result.getInt("CNT");
			result.close();
			statement.close();
			parmStr.value = "todo=" + todoId;
			return true;
		} catch (Exception e) {
			error.value = e.getMessage();
			return false;
		}
	}
}
