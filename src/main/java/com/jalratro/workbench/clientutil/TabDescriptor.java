/*
 * Holds a tab's name, title, icon and tooltip; the name is stored through Component.setName, while
 * the constructor leaves component null.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;

import javax.swing.Icon;

public class TabDescriptor
        extends Component {

    private static final long serialVersionUID = 3182419121539574217L;

    public String title;
    public Icon icon;
    public Component component;
    public String tip;

    public TabDescriptor(String name, String title, Icon icon, String tip) {
        setName(name);
        this.title = title;
        this.icon = icon;
        this.tip = tip;
    }
}
