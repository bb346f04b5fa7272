/*
 * Handler that answers each message by re-joining the league for the activity it was built with.
 * The activity is held weakly, so once it is gone, messages do nothing. Exceptions are printed,
 * not thrown.
 */
package com.jaldarix.ludo.util;

import android.os.Handler;
import android.os.Message;

import com.jaldarix.ludo.cardinal.BaseLudoActivity;

import java.lang.ref.WeakReference;

public class RefreshHandler extends Handler
{
    private final WeakReference<BaseLudoActivity> activityRef;

    public RefreshHandler(BaseLudoActivity activity)
    {
        super();
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        try
        {
            BaseLudoActivity activity = activityRef.get();

            if (activity != null)
            {
                String currentUid = msg.getData().getString("uid", null);
                // The message's "uid" must equal the activity's current uid, so messages meant for
                // an earlier user are ignored.
                if (currentUid != null && currentUid.equals(activity.getUid()))
                    activity.joinLeague(false, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
