package com.ixsarix.utils;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Text helpers: "{n}" placeholders, trial-days messages, tokens and simple input checks.
 */
public final class StringFormatter {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private StringFormatter() {
    }

    /** Replaces each "{n}" in template with nouns[n]. */
    public static String format(String template, String[] nouns) {
        if (template == null || nouns == null) {
            return template;
        }
        String result = template;
        for (int i = 0; i < nouns.length; i++) {
            result = result.replace("{" + i + "}", nouns[i] == null ? "" : nouns[i]);
        }
        return result;
    }

    /**
     * ids holds, in order, the texts for several days ("{0}" = days), one day, today and expired.
     */
    public static String formatTrialInfo(Context context, int[] ids, boolean localCheck, long daysLeft) {
        return formatDaysLeft(context, ids, false, daysLeft);
    }

    public static String formatDaysLeft(Context context, int[] ids, boolean expired, long daysLeft) {
        int index = (expired || daysLeft < 0) ? 3 : daysLeft == 0 ? 2 : daysLeft == 1 ? 1 : 0;
        return format(context.getString(ids[index]), new String[] {Long.toString(daysLeft)});
    }

    /** The text up to the first white space, trimmed. */
    public static String getFirstToken(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        String[] tokens = trimmed.split("\\s+", 2);
        return tokens[0];
    }

    public static void setHtmlText(TextView view, String html) {
        view.setText(Html.fromHtml(html));
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** A password has 6 to 32 characters, with at least one letter and one digit. */
    public static boolean isValidPasswordFormat(String password) {
        return password != null && password.length() >= 6 && password.length() <= 32
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
