/*
 * Four mutable static product text fields, each null until some caller assigns it.
 */
package com.jalratro.workbench.util;

public class Readme {
    public static String PRODUCT_NAME;
    public static String PRODUCT_MANUFACTURER;
    public static String PRODUCT_WEBSITE;
    public static String PRODUCT_COMMENT;
}
