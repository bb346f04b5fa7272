/*
 * Builds a PlayerProfile for a signed-in Firebase user on a background thread and passes it to an
 * optional listener on the main thread. doInBackground calls buildProfile, which takes name and
 * photo from the user or from the provider entries. It then fills in country, instance token, a
 * provider tag and an account id. The context is held weakly so a pending task does not keep it
 * alive; if the context has been collected, the country is left null. setListener must be called
 * before the task finishes, or the result is dropped.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.jaldarix.ludo.data.PlayerProfile;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.List;

public class ProfileLoader extends AsyncTask<Void, Void, PlayerProfile>
{
    private final WeakReference<Context> contextRef;
    private final FirebaseUser user;
    private ProfileListener listener;

    ProfileLoader(Context context, FirebaseUser user)
    {
        this.contextRef = new WeakReference<>(context);
        this.user = user;
    }

    public void setListener(ProfileListener listener)
    {
        this.listener = listener;
    }

    private Context getContext()
    {
        return contextRef.get();
    }

    @Override
    protected PlayerProfile doInBackground(Void... params)
    {
        return buildProfile();
    }

    @Override
    protected void onPostExecute(PlayerProfile playerProfile)
    {
        if (listener != null)
            listener.onProfileLoaded(playerProfile);
    }

    interface ProfileListener
    {
        void onProfileLoaded(PlayerProfile playerProfile);
    }

    /**
     * Builds the player's profile from the {@link FirebaseUser} and the provider used to sign in.
     */
    private PlayerProfile buildProfile()
    {
        String name = user.getDisplayName();
        Uri photoUri = user.getPhotoUrl();

        // This loop only fills gaps: the user's own name and photo win. Among providers, the first
        // non-null value wins, because later entries find the field already set.
        for (UserInfo profile : user.getProviderData())
        {
            if (name == null && profile.getDisplayName() != null)
                name = profile.getDisplayName();

            if (photoUri == null && profile.getPhotoUrl() != null)
                photoUri = profile.getPhotoUrl();

        }

        AccessToken fbToken = AccessToken.getCurrentAccessToken();

        List<String> providers = user.getProviders();

        PlayerProfile profile = new PlayerProfile();
        profile.setN((name == null || name.isEmpty()) ? LudoUtils.getDefaultName() : name);

        Context context = getContext();
        if (context != null)
            profile.setC(LudoUtils.getCountryCode(context));
        else
            profile.setC(null);

        profile.setiId(FirebaseInstanceId.getInstance().getToken());

        // The order matters: facebook.com counts only with a current access token. Otherwise
        // google.com is checked, then user.isAnonymous(), then the empty provider.
        if (fbToken!=null && providers!= null && providers.contains("facebook.com"))
        {
            profile.setP("fb");
            // The account id is the Facebook user id with an "fb_" prefix; user id 123 gives
            // "fb_123".
            profile.setA("fb_" + fbToken.getUserId());
        }
        else if(providers != null && providers.contains("google.com"))
        {
            profile.setP("g");
            // For Google the account field holds the photo URI as text; String.valueOf turns a
            // null URI into the string "null".
            profile.setA(String.valueOf(photoUri));
        }
        else if(user.isAnonymous())
        {
            profile.setP("f");
            profile.setA(LudoUtils.getLocalAuthId());
        }
        else
        {
            // Anonymous users and users with no known provider share the local auth id and differ
            // only in the provider tag.
            profile.setP("");
            profile.setA(LudoUtils.getLocalAuthId());
        }

        return profile;
    }

}
