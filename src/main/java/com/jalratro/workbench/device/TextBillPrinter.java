/*
 * Prints bills as plain text files, one file per page, in a configurable directory. The inherited
 * page list is rendered through buildPage, and each line's "content" text is written followed by
 * the platform line separator.
 */
package com.jalratro.workbench.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class TextBillPrinter extends LineBillPrinter {
    /**
     * Defaults to the working directory when the properties give no "output_directory".
     */
    private String outputDirectory = System.getProperty("user.dir");

    @Override
    public void loadProperties(Properties properties) {
        super.loadProperties(properties);

        String number = properties.getProperty("output_directory");

        if (number != null && number.length() > 0) {
            outputDirectory = number;
        }

        // Ensures a trailing separator so file names can be appended directly, for example
        // "/tmp/bills" becomes "/tmp/bills/".
        if (outputDirectory.charAt(outputDirectory.length() - 1) != '\\'
                && outputDirectory.charAt(outputDirectory.length() - 1)
                != '/') {
            outputDirectory += File.separator;
        }

        // Set after super.loadProperties so text output always uses zero gaps, whatever the
        // superclass read.
        characterGap = 0.0f;
        lineGap = 0.0f;
    }

    @Override
    protected void doPrint() {
        // Uses the platform line ending, so files differ between systems.
        byte[] bytes = System.getProperty("line.separator").getBytes();

        for (int index = 0; index < pageList.size(); index++) {
            ArrayList<HashMap<String, Object>> list = buildPage(index);
            // Names follow "<directory><id>.<page>.txt", for example "/tmp/bills/printer1.0.txt"
            // for the first page.
            File file = new File(outputDirectory + getId()
                 + "." + index + ".txt");

            // Deleting first means each print replaces the earlier file for that page instead of
            // appending to it.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();

                FileOutputStream outputStream = new FileOutputStream(file);

                for (HashMap map : list) {
                    // Both the content and the separator are encoded with the platform default
                    // charset.
                    outputStream.write(((String) map.get("content")).getBytes());
                    outputStream.write(bytes);
                }
                outputStream.close();
            }
            catch (IOException e) {
                // A failed page is only logged, and the loop continues with the next page.
                e.printStackTrace();
            }
        }
    }
}
