package com.valteren.akra;

/**
 * Process-wide fields shared by the activity and the messaging service; PACKAGE_NAME is set by
 * MainActivity.onCreate and by MyFirebaseMessagingService before it handles a message.
 */
public class GlobalVar {
    public static String PACKAGE_NAME;
    public static String LASTSTATEWEBURL;
}
