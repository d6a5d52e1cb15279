/*
 * Pairs the identifier ATHM_TYPE with five codes: four picture codes that spell the image format
 * in capitals, and a fifth code, FILE.
 */
package com.jalratro.workbench.config.types;

public interface AttachmentType {
	public static final String ID_STRING = "ATHM_TYPE";
	public static final String PICTURE_BMP = "BMP";
	public static final String PICTURE_JPG = "JPG";
	public static final String PICTURE_PNG = "PNG";
	public static final String PICTURE_GIF = "GIF";
	public static final String FILE = "FILE";
}
