/*
 * Stand-in for the Swing kit's ExtensionFileFilter, written for this project from its callers;
 * not the original library. A file chooser filter that accepts directories and files whose
 * extension is one of the given ones (compared without case).
 */
package com.jalratro.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    private final String[] extensions;
    private final String description;

    public ExtensionFileFilter(String[] extensions, String description) {
        this.extensions = new String[extensions == null ? 0 : extensions.length];
        StringBuilder patterns = new StringBuilder();
        for (int i = 0; i < this.extensions.length; i++) {
            String ext = extensions[i] == null ? "" : extensions[i].trim();
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            this.extensions[i] = ext.toLowerCase(Locale.ROOT);
            if (patterns.length() > 0) {
                patterns.append(", ");
            }
            patterns.append("*.").append(ext.toLowerCase(Locale.ROOT));
        }
        this.description = (description == null ? "" : description) + " (" + patterns + ")";
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
