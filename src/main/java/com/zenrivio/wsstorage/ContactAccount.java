package com.zenrivio.wsstorage;

/** An account the phone keeps contacts under: its name and its type ("com.google", ...). */
public class ContactAccount {

    private final String name;
    private final String type;

    public ContactAccount(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
