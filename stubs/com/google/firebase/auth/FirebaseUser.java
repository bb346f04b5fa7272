// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth): the signed-in user of the local
// sign-in stand-in (FirebaseAuth). Linking a provider credential needs the auth back end and fails.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final boolean anonymous;
    private final String provider;

    FirebaseUser(String uid, boolean anonymous) {
        this(uid, anonymous, null);
    }

    FirebaseUser(String uid, boolean anonymous, String provider) {
        this.uid = uid;
        this.anonymous = anonymous;
        this.provider = provider;
    }

    @Override
    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** Provider ids linked to this user; an anonymous user has none. */
    public List<String> getProviders() {
        List<String> providers = new ArrayList<>();
        if (provider != null) {
            providers.add(provider);
        }
        return providers;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseNetworkException(
                "A network error has occurred: the " + credential.getProvider() + " sign-in back end is not reachable"));
    }
}
