package com.zenrivio.cloudscan.mc20;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's reputation from the cloud: rating 1 = safe, 2 = unknown, 3 = trustable PUP,
 * 4 = malicious (blocked); why (descriptions) and the risky URLs it talks to.
 */
public class ReputationResult {
    /**
     * The category of a rated app; infectionType selects the text shown for it.
     */
    public static class Category {
        public int infectionType;
        public String name;
    }

    public String packageName;
    public int rating = 0;
    // Named apart in JSON: PrivacyReputation has a "category" of its own.
    @SerializedName("threatCategory")
    public Category category;
    public List<ReputationDesc> descriptions = new ArrayList<ReputationDesc>();
    public List<RatingURL> urls = new ArrayList<RatingURL>();

    @Override
    public String toString() {
        return "packageName = " + packageName + "\nrating = " + rating + "\n";
    }
}
