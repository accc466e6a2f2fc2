/*
 * Receives the User that AccountLogin found stored or obtained by logging in.
 */
package com.belrato.filapp.Filapp.Account;

import com.belrato.filapp.Domain.User;

public interface OnUserCallback {
    void onUserResponse(User user);
}
