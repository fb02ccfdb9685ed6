/*
 * Static string slots per account type with no initializers, so each starts null.
 */
package com.draviza.sdk.model;

public class BindingStatus {
    public static String GOOGLE;
    public static String HUAWEI;
    public static String TWITTER;
    public static String FACEBOOK;
    public static String MOBILE;
    public static String DEVICE;
}
