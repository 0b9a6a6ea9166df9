/*
 * Builds a Configuration from JSON text, given either as a string or read in full from a reader,
 * and returns it from getConfiguration.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration manager for JSON.
 */
public class JsonConfigurationManager
        implements IConfigurationManager {

    private Configuration configuration;

    public JsonConfigurationManager (InputStreamReader json) {
        if (json == null)
            throw new NullPointerException ("Parameter in constructor cannot be null");
        BufferedReader in;
        // If reading throws IOException, it is swallowed, close is skipped, and configuration
        // stays null.
        try {
            in = new BufferedReader(json);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are concatenated with no separator.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            this.configuration = buildConfiguration(sb.toString());
            in.close();
        } catch (IOException e) {}
    }

    public JsonConfigurationManager(String json)
    {
        this.configuration = buildConfiguration(json);
    }

    public static Configuration buildConfiguration(String json)
    {
        // Only null or "" are rejected here. Whitespace-only text goes on to the parser and fails
        // there.
        if ((json == null) || ("".equalsIgnoreCase(json))) {
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }

        try
        {
            JSONObject jsonObject = new JSONObject(json);
            return new JsonConfiguration(jsonObject);
        } catch (JSONException e) {}

        // Parse failures are also thrown as NullPointerException, so empty input and malformed
        // input surface as the same exception type.
        throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
    }

    @Override
    public Configuration getConfiguration()
    {
        // This can be null when the reader constructor hit an IOException.
        return configuration;
    }
}
