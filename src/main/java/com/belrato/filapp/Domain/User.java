package com.belrato.filapp.Domain;

/**
 * Holds an email, a salted hash of the password (AccountLogin.hashPassword, never the password
 * itself), a token and the time of the token's last update.
 */
public class User {

    public String email;
    public String password;
    public String token;
    public long token_update;

    public User() {

    }
}
