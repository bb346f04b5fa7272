// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth): a user's data at one sign-in provider.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getDisplayName();

    Uri getPhotoUrl();
}
