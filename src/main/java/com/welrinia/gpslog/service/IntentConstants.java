package com.welrinia.gpslog.service;

/**
 * The login, logoff and guest actions use a com.solnobex prefix; the follow and upload actions
 * have none.
 */
public interface IntentConstants {
    public static final String INTENT_ACTION_LOGIN = "com.solnobex.action_login";
    public static final String INTENT_ACTION_LOGOFF = "com.solnobex.action_logoff";
    public static final String INTENT_ACTION_GUEST = "com.solnobex.action_guest";

    public static final String INTENT_ACTION_FOLLOW_SUCCESSED = "action_follow_successed";
    public static final String INTENT_ACTION_UPLOAD_COMPLETE = "action_upload_complete";
}
