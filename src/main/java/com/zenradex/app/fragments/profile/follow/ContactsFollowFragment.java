/*
 * Finds app users among the device's contacts. Once the contacts permission is granted, every
 * email address in the contacts provider is sent in a single search request, and the whole result
 * loads once. If permission is refused, a locally built error result is delivered instead of a web
 * call, so the base class's listener still gets exactly one response.
 */
package com.zenradex.app.fragments.profile.follow;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.android.volley.Response;
import com.zenradex.app.AppActivity;
import com.zenradex.core.web.GetUsersProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;

import java.util.ArrayList;
import java.util.List;

public class ContactsFollowFragment extends FollowFragmentBase {


    @Override
    protected boolean isSingleLoad() {
        return true;
    }

    protected void request(final Response.Listener<GetUsersProfileResult> listener) {
        getApp().getActivity().promptGetContactsPermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean success, boolean isRefusingDialogVisible) {
                // Contact emails are read only after permission is granted, and they are read
                // while the request parameters are built.
                if (success) {
                    getApp().getWebService().request(GetUsersProfileResult.class, "Profile/GetUsersByEmail",
                            ParamMap.create().add("emails", getContactEmails()), listener);
                } else {
                    // emulate error
                    if (listener != null) {
                        // Builds an error result with code 5 and data 256 and passes it to the
                        // same listener, so loadMore clears its loading flag just as it would for
                        // a failed web call.
                        GetUsersProfileResult result = new GetUsersProfileResult();
                        result.setError(new ServiceError());
                        result.getError().setCode(5);
                        result.getError().setData(256);
                        listener.onResponse(result);
                    }

                }
            }
        });
    }

    /**
     * Collects the email column of each contact email row in cursor order, keeping duplicates. It
     * returns an empty list when the query gives no cursor, and the finally block closes the
     * cursor even if reading throws.
     */
    private List<String> getContactEmails() {
        List<String> emails = new ArrayList<>();

        ContentResolver cr = getContext().getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA};

        Cursor emailsCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, null, null, null);

        if (emailsCursor != null) {
            try {
                int emailIndex = emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                while (emailsCursor.moveToNext()) {
                    emails.add(emailsCursor.getString(emailIndex));
                }
            } finally {
                emailsCursor.close();
            }
        }
        return emails;
    }
}
