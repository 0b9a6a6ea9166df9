package com.zenrivio.utils.phone.contacts;

/**
 * Reads the phone's contacts.
 */
public interface ContactsReader {
    boolean isEmpty();
}
