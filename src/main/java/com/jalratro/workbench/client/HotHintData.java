/*
 * Holds a hint's title, HTML content and click displayer as filled by parsers.
 */
package com.jalratro.workbench.client;

public class HotHintData {
	public String content;

	public HotHintDetailDisplayable displayer;

	public String title;
}
