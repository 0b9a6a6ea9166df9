package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.commands.Commands;

/** bs: reports a purchase to the server; the reply carries er, the result code. */
public class BuySubscriptionCommand extends WSBaseCommand {
    public enum Keys { er, type }

    public BuySubscriptionCommand(Context context) {
        super(context, Commands.BS.toString());
    }

    public void setPurchaseDetails(String affId, String token, int time, int type, int mode) {
        setKeyValue("affid", affId);
        setKeyValue("pt", token);
        setKeyValue("ptime", String.valueOf(time));
        setKeyValue(Keys.type.toString(), String.valueOf(type));
        setKeyValue("mode", String.valueOf(mode));
    }
}
