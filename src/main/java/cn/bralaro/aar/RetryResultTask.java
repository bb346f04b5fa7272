/*
 * Runnable that passes an access-point creation event to the owning activity as a retry result
 * using the activity's size field, and drops it once the activity has finished.
 */
package cn.bralaro.aar;

import cn.bralaro.core.ap.CreateApEvent;

class RetryResultTask implements Runnable {


  final CreateApCallback owner;
  final CreateApEvent event;

  RetryResultTask(CreateApCallback owner, CreateApEvent event) {
    this.owner = owner;
    this.event = event;
  }


  @Override
  public void run() {
    if (!owner.activity.isStop) {
      owner.activity.handleCreateResult(event,true,owner.activity.size);
    }
  }
}
