package com.zenrivio.cloudscan.mc20;

/**
 * A URL an app uses, with its rating (2 = suspicious, 3 = risky).
 */
public class RatingURL {
    public String name;
    public int rating;

    public RatingURL(String name, int rating) {
        this.name = name;
        this.rating = rating;
    }
}
