/*
 * Service result listing full profiles; unlike most results it has an explicit constructor and a
 * setter, so a caller can build and fill one itself.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Profile;

import java.util.ArrayList;

public class GetUsersProfileResult extends ServiceResult {
    private ArrayList<Profile> users;

    public GetUsersProfileResult() {
    }

    public ArrayList<Profile> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<Profile> users) {
        this.users = users;
    }
}
