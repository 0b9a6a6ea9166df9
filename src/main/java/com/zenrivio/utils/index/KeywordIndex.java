package com.zenrivio.utils.index;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Keywords, compared without case; a text matches when it contains any of them. */
public class KeywordIndex {
    private final Set<String> keywords = new HashSet<String>();

    public void add(String keyword) {
        keywords.add(keyword.toLowerCase(Locale.ROOT));
    }

    public void remove(String keyword) {
        keywords.remove(keyword.toLowerCase(Locale.ROOT));
    }

    public boolean contains(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : keywords) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        keywords.clear();
    }
}
