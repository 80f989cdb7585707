/*
 * Session state kept in static fields, read and written by screens of the process.
 */
package uz.bilimdon.android;

import java.util.List;

public class SecureSharedPreferences {

    public static boolean IsPlayingInOffline = false;
    public static String SecurityToken = null;
    public static String UserName = null;
    public static List<String> Winners = null;

}
