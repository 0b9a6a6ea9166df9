/*
 * Holds three shared string values for the user's Wi-Fi connection choice.
 */
package com.zenrivio.wifi.util;

public class WifiChoices {
    public static String lastChoice = "last choice";
    public static String stayConnected = "stay_connected";
    public static String noChoiceYet = "no_choice_yet";
}
