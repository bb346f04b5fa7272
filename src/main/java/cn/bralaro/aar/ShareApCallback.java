/*
 * AP-creation callback that posts each event to the activity's main-looper handler as a
 * CreateResultTask, carrying the dip size it was built with.
 */
package cn.bralaro.aar;

import cn.bralaro.core.ap.CoreCreateApCallback;
import cn.bralaro.core.ap.CreateApEvent;

class ShareApCallback implements CoreCreateApCallback {

  final int dipSize;
  final ShareActivity activity;

  ShareApCallback(ShareActivity activity,int dipSize) {
    this.activity = activity;
    this.dipSize=dipSize;
  }


  @Override
  public void callback(CreateApEvent event) {
    activity.handler.post(new CreateResultTask(this, event));
  }
}
