/*
 * Black-list variant of the number list, stored under the name "black_list", whose opposite list
 * is the white-list service of the running frame.
 */
package com.zenrivio.csf.frame;

import com.zenrivio.utils.refcount.RefHolder;

public class BlackList extends AbsFirewallBWList {

    public BlackList() {
        super("com.zenrivio.csf.blacklist");
    }

    @Override
    protected String getListName() {
        return "black_list";
    }

    @Override
    public BlackListService getOppositeList() {
        BlackListService service = null;
        // peekInstance never creates a frame, so with none running this returns null; the holder
        // is released once the service is fetched.
        RefHolder<FirewallFrame> ref = FirewallFrame.peekInstance();
        if (ref != null) {
            service = (BlackListService) ref.get().getService2(FirewallFrame.Service.WhiteList);
            ref.release();
        }
        return service;
    }
}
