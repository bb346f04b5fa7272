package cn.bralaro.aar;

import cn.bralaro.core.ap.CoreCreateApCallback;
import cn.bralaro.core.ap.CreateApEvent;

/**
 * Result of the first createAp: handled on the UI thread by RetryResultTask.
 */
class CreateApCallback implements CoreCreateApCallback {
    final ShareActivity activity;

    CreateApCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void callback(CreateApEvent event) {
        activity.handler.post(new RetryResultTask(this, event));
    }
}
