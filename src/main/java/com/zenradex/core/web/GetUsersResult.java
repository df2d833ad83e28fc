/*
 * Service result listing basic users without profile statistics.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.User;

import java.util.ArrayList;

public class GetUsersResult extends ServiceResult {
    private ArrayList<User> users;

    public ArrayList<User> getUsers() {
        return users;
    }
}
