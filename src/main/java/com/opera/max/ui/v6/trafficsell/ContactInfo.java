/*
 * Immutable pairing of a contact name with its phone number, both fixed at construction.
 */
package com.opera.max.ui.v6.trafficsell;

public class ContactInfo {
    public final String name;
    public final String phone;

    public ContactInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }
}
