package com.zenrivio.csf.frame;

public class KeywordItem {
    public long id;
    public String mKeyword;

    public KeywordItem(String keyword) {
        mKeyword = keyword;
    }

    public boolean isEmpty() {
        return mKeyword == null || mKeyword.trim().length() == 0;
    }
}
