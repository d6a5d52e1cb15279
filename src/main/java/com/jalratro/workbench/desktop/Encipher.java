/*
 * Starts the encryption window as a standalone program. It reads optional settings from a resource
 * named after this class, loads a help system, and then shows the frame.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class Encipher {
    public static void main(String[] args) {
        try {
        	Properties p = new Properties();
        	InputStream is = ResourceLocater.loadStream(Encipher.class.getSimpleName()+".properties");
        	if (is!=null) {
        		p.load(is);
        		is.close();
        	}
        	
        	String helpSystem = p.getProperty("help_system");
        	// A missing or empty help_system setting falls back to the class's simple name,
        	// "Encipher".
        	if (helpSystem==null || helpSystem.length()==0) helpSystem = Encipher.class.getSimpleName();
        	HelpManager.load(helpSystem);
        	
            new EncipherFrame().setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
