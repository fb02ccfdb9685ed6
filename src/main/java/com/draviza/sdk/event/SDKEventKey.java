/*
 * Integer event IDs used both in Subscribe annotations and as the keys passed to publish, grouped
 * by feature area.
 */
package com.draviza.sdk.event;

public class SDKEventKey {
    /**
     * Values are not contiguous, so a new constant must take a value not already used here. Two
     * names sharing a value would reach the same handler, because lookup is by value alone.
     */
    public static final int ON_INIT_SUCCESS = 1;
    public static final int ON_INIT_FAILED = 2;
    /**
     * Separate IDs, so a receiver can handle the user-ID notice and the general login success with
     * different methods.
     */
    public static final int ON_LOGIN_SUCCESS_USERID = 3;
    public static final int ON_LOGIN_SUCCESS = 4;
    public static final int ON_LOGIN_FAILED = 5;
    /**
     * Payment order and payment outcome events share one contiguous block.
     */
    public static final int ON_ORDER_PAY_WECHAT = 6;
    public static final int ON_PAY_SUCCESS = 7;
    public static final int ON_PAY_CANCEL = 8;
    public static final int ON_PAY_FAIL = 9;
    public static final int ON_LOGOUT_SUCCESS = 13;
    public static final int ON_LOGOUT_FAILED = 14;
    public static final int ON_EXIT_SUCC = 15;
    public static final int ON_EXIT_CANCELED = 16;
    public static final int ON_ENTER_UI_FAILED = 19;
    public static final int ON_EXECUTE_SUCC = 20;
    public static final int ON_EXECUTE_FAILED = 21;

    public static final int ON_BRIDGE_MESSAGE = 22;

    // Facebook
    public static final int ON_FACEBOOK_SHARE_SUCCESS = 42;
    public static final int ON_FACEBOOK_SHARE_FAILED = 43;

    // Twitter
    public static final int ON_TWITTER_SHARE_SUCCESS = 44;
    public static final int ON_TWITTER_SHARE_FAILED = 45;

    // Line
    public static final int ON_LINE_SHARE_SUCCESS = 46;
    public static final int ON_LINE_SHARE_FAILED = 47;

    //Account
    public static final int INHERITANCES_ACCOUNT_SUCCESS = 53;
    public static final int INHERITANCES_ACCOUNT_FAIL = 54;
    /**
     * Bind, unbind and status-query results each pair a success ID with the next value for
     * failure.
     */
    public static final int BIND_ACCOUNT_SUCCESS = 61;
    public static final int BIND_ACCOUNT_FAIL = 62;
    public static final int UNBIND_ACCOUNT_SUCCESS = 63;
    public static final int UNBIND_ACCOUNT_FAIL = 64;
    public static final int OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS = 71;
    public static final int OBTAIN_ACCOUNT_BINDING_STATUS_FAIL = 72;

    public static final int ON_DEVICE_BIND_SUCCESS = 91;
    public static final int ON_DEVICE_BIND_FAIL = 92;
    public static final int ON_LOGIN_BY_HUAWEI = 93;

    /**
     * The questionnaire and promotion show and hide events sit in their own block starting at
     * 2001.
     */
    public static final int ON_SDK_SHOW_QUESTIONNAIRE = 2001;
    public static final int ON_SDK_HIDE_QUESTIONNAIRE = 2002;
    public static final int ON_SDK_SHOW_PROMOTION = 2003;
    public static final int ON_SDK_HIDE_PROMOTION = 2004;

    /**
     * Logging and user-ID reporting events use the 1001 block.
     */
    public static final int ON_SDK_EVENT_LOG = 1001;
    public static final int ON_SDK_FIREBASE_USER_ID = 1002;

    public static final int ON_NAME_CERTFICATION = 101;

    // Float window
    public static final int ON_SHOW_FLOAT_WINDOW = 32;
    public static final int ON_HIDDEN_FLOAT_WINDOW = 33;
    public static final int ON_REMOVE_FLOAT_WINDOW = 34;

    public static final int ON_SDK_CONFIG_INIT = 31;

    public static final int ON_IN_APP_MESSAGE = 35;

    /**
     * A lone value far outside the other ranges.
     */
    public static final int ON_SDK_SHOW_LOG = 14741;
}
