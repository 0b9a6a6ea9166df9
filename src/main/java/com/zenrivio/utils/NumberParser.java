package com.zenrivio.utils;

/** Reads a decimal number sent as text (surrounding blanks allowed); throws NumberFormatException otherwise. */
public final class NumberParser {
    private NumberParser() {
    }

    public static int parse(String text) {
        return Integer.parseInt(text.trim());
    }
}
