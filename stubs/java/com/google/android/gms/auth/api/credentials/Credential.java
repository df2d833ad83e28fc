// Stand-in for Google Play services' Smart Lock Credential (not served here): a plain parcelable id/name/password record.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike Play services' Credential, this stub has no getProfilePictureUri and no account type in
 * its builder, and getAccountType is null for every credential, so a picture URI set here is kept
 * and parcelled but cannot be read back.
 */
public class Credential implements Parcelable {

    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String name;
    private final String password;
    private final Uri profilePictureUri;

    private Credential(String id, String name, String password, Uri profilePictureUri) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    // password credentials have no identity provider
    public String getAccountType() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeParcelable(profilePictureUri, flags);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString(), source.readString(),
                    (Uri) source.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {

        private final String id;
        private String name;
        private String password;
        private Uri profilePictureUri;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setProfilePictureUri(Uri profilePictureUri) {
            this.profilePictureUri = profilePictureUri;
            return this;
        }

        public Credential build() {
            return new Credential(id, name, password, profilePictureUri);
        }
    }
}
