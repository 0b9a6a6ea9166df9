package com.calrelor.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

/** Stand-in for the survey SDK's error: its description. */
public class SMError implements Serializable {
    private final String description;

    public SMError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
