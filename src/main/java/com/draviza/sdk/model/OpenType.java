/*
 * Account type names whose values equal their field names; the fields are not final, so any code
 * can reassign them.
 */
package com.draviza.sdk.model;

public class OpenType {
    public static String GOOGLE = "GOOGLE";
    public static String FACEBOOK = "FACEBOOK";
    public static String DRAVIZA = "DRAVIZA";
    public static String DEVICE = "DEVICE";
    public static String NAVER = "NAVER";
    public static String MOBILE = "MOBILE";
    public static String GUEST = "GUEST";
    public static String HUAWEI = "HUAWEI";
}
