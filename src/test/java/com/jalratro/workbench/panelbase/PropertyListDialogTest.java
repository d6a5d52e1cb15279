/*
 * Drives PropertyListDialog over one required VARCHAR attribute and a value list holding red.
 * Confirm is refused with "Colour is required.", and Cancel then makes show return false and
 * leaves the value list as it was. show waits until the dialog closes, so it runs on a pool thread
 * while the test finds the window and presses its buttons.
 */
package com.jalratro.workbench.panelbase;

import static com.jalratro.workbench.message.MessagingScreens.answer;
import static com.jalratro.workbench.message.MessagingScreens.assumeDisplay;
import static com.jalratro.workbench.message.MessagingScreens.press;
import static com.jalratro.workbench.message.MessagingScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.types.DataType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** The property dialog over a list of attributes, editing the values of another list. */
class PropertyListDialogTest {

    /**
     * Builds an empty record set whose format has each named field, each passing its name twice
     * and the same settings 22, 100 and 0.
     */
    private static RecordSet recordSet(String... fields) {
        RecordFormat format = new RecordFormat("@");
        for (String field : fields) {
            format.appendField(new RecordFieldFormat(field, field, 22, 100, 0));
        }
        return new RecordSet(format);
    }

    @Test
    void cancelAfterARefusedConfirmKeepsTheValues() throws Exception {
        assumeDisplay();
        RecordSet attributes = recordSet("ATTR_TYPE", "ATTR_NAME", "DATA_TYPE", "DATA_LEN", "DATA_DEC", "WIDTH",
                "CHAR_CASE", "EDT_FML", "VAL_REQD");
        Record attribute = attributes.append();
        attribute.getField("ATTR_TYPE").setString("COLOR");
        attribute.getField("ATTR_NAME").setString("Colour");
        attribute.getField("DATA_TYPE").setString(DataType.VARCHAR);
        // VAL_REQD T is what makes Confirm demand a value for Colour.
        attribute.getField("VAL_REQD").setString("T");
        attributes.post();
        RecordSet values = recordSet("ATTR_TYPE", "ATTR_VAL");
        Record value = values.append();
        value.getField("ATTR_TYPE").setString("COLOR");
        value.getField("ATTR_VAL").setString("red");
        values.post();

        JFrame owner = new JFrame();
        try {
            CompletableFuture<Boolean> shown = CompletableFuture
                    .supplyAsync(() -> PropertyListDialog.show(owner, "Properties", attributes, values, true, null));
            PropertyListDialog dialog = window(PropertyListDialog.class);
            // The required colour is left empty: Confirm is refused, and the user cancels.
            press(dialog, "Confirm");
            assertEquals("Colour is required.", answer());
            press(dialog, "Cancel");
            // Cancel makes show return false; the ten-second limit fails the test instead of
            // hanging it.
            assertFalse(shown.get(10, TimeUnit.SECONDS));
            // One record still holding red shows that the refused Confirm changed nothing.
            assertEquals(1, values.recordCount());
            assertEquals("red", values.getRecord(0).getField("ATTR_VAL").getString());
        } finally {
            owner.dispose();
        }
    }
}
