package com.valteren.akra;

/**
 * Process-wide fields shared by the activity and the messaging service; PACKAGE_NAME stays null
 * until MainActivity.onCreate sets it.
 */
public class GlobalVar {
    public static String PACKAGE_NAME;
    public static String LASTSTATEWEBURL;
}
