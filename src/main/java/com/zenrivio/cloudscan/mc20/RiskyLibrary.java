package com.zenrivio.cloudscan.mc20;

import java.util.List;

/**
 * A library in an app that puts privacy at risk.
 */
public class RiskyLibrary {
    public String name;
    public int rating;
    public int score;
    public List<String> urls;
}
