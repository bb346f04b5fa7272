/*
 * Runnable that passes an access-point creation event to the callback's activity as a non-retry
 * result, with the callback's dip size.
 */
package cn.bralaro.aar;

import cn.bralaro.core.ap.CreateApEvent;

class CreateResultTask implements Runnable {

  final ShareApCallback callback;

  final CreateApEvent event;

  CreateResultTask(ShareApCallback callback, CreateApEvent event) {
    this.callback = callback;
    this.event = event;
  }

  @Override
  public void run() {
    callback.activity.handleCreateResult(event,false,callback.dipSize);
  }
}
