/*
 * Turns a hovered value into the hint title, content and displayer, or null for no hint.
 */
package com.jalratro.workbench.client;

public interface HotHintParsable {
    public HotHintData parse(Object hint) throws Exception;
}
