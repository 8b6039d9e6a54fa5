/*
 * Holds an immutable member record, built from the server's answer or, at Facebook sign-in, from
 * the profile. Unlike Market it isn't Serializable, so it can't be put into an intent extra as it
 * is.
 */
package com.cytalio.model;

import java.util.Date;

/**
 * The signed-in member.
 */
public class User {

    /**
     * Is 0 for a member built locally before the server has assigned an id.
     */
    private final int id;
    private final String email;
    private final String firstName;
    private final String lastName;
    /**
     * Null for a Facebook sign-in, which supplies no phone.
     */
    private final String phone;
    /**
     * Null when unknown or when the given birthday didn't parse.
     */
    private final Date birthDate;
    private final String gender;
    /**
     * "password" or "facebook", after the way the member signed in.
     */
    private final String loginType;

    public User(int id, String email, String firstName, String lastName, String phone, Date birthDate, String gender,
                String loginType) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.birthDate = birthDate;
        this.gender = gender;
        this.loginType = loginType;
    }

    public int id() {
        return id;
    }

    public String email() {
        return email;
    }

    public String firstName() {
        return firstName;
    }

    public String lastName() {
        return lastName;
    }

    public String phone() {
        return phone;
    }

    public Date birthDate() {
        return birthDate;
    }

    public String gender() {
        return gender;
    }

    public String loginType() {
        return loginType;
    }
}
