/*
 * Lazily creates a single holder that captures WorkManager.getInstance() once; reset drops the
 * holder, so the next getInstance builds a new one and fetches WorkManager again.
 */
package com.jaldarix.ludo.league;

import androidx.work.WorkManager;

public class WorkManagerHolder {
    private static WorkManagerHolder instance;
    private WorkManager workManager;

    private WorkManagerHolder(){
        workManager = WorkManager.getInstance();
    }

    public static WorkManagerHolder getInstance(){
        if (instance != null){
            return instance;
        }
        instance = new WorkManagerHolder();
        return instance;
    }

    public WorkManager getWorkManager(){
        return workManager;
    }

    public void reset(){
        instance = null;
    }
}
