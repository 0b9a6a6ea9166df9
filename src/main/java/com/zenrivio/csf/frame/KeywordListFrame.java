package com.zenrivio.csf.frame;

public class KeywordListFrame extends AbsFirewallKeywordList {

    public KeywordListFrame() {
        super("com.zenrivio.csf.keywordlist");
    }

    @Override
    protected String getListName() {
        return "keyword_list";
    }
}
