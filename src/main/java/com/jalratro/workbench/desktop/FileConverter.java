/*
 * Starts the file conversion window as a standalone program. It loads FileConverter.properties
 * into the public static parameters, loads a help system, and shows the frame. The settings remain
 * in that static field after main returns.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class FileConverter {
	public static Properties parameters = new Properties();
	
    public static void main(String[] args) {
        try {
        	InputStream is = ResourceLocater.loadStream(FileConverter.class.getSimpleName()+".properties");
        	if (is!=null) {
        		parameters.load(is);
        		is.close();
        	}
        	
        	String helpSystem = parameters.getProperty("help_system");
        	// An empty or missing help_system setting falls back to "FileConverter".
        	if (helpSystem==null || helpSystem.length()==0) helpSystem = FileConverter.class.getSimpleName();
        	HelpManager.load(helpSystem);
        	
            new FileConverterFrame().setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
