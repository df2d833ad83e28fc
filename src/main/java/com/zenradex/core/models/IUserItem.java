/*
 * Common view of an item written by a user: author id, display name and whether an avatar exists.
 */
package com.zenradex.core.models;

public interface IUserItem {
    int getUserId();

    String getName();

    boolean hasAvatar();
}
