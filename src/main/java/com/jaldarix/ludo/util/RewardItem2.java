package com.jaldarix.ludo.util;

/**
 * One step of the rewarded-video timeline: its id (order), the reward amount, whether it pays
 * coins or gems, and the image shown for it.
 */
public class RewardItem2 {

    public enum RewardType {
        COIN, GEM
    }

    private int id;
    private long reward;
    private RewardType type;
    private int imageId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getReward() {
        return reward;
    }

    public void setReward(long reward) {
        this.reward = reward;
    }

    public RewardType getType() {
        return type;
    }

    public void setType(RewardType type) {
        this.type = type;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
