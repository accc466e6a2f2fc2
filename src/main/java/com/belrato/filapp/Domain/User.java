package com.belrato.filapp.Domain;

/**
 * Holds an email, a password, a token and the time of the token's last update.
 */
public class User {

    public String email;
    public String password;
    public String token;
    public long token_update;

    public User() {

    }
}
