/*
 * Immutable value holding a reward offer's title, its coin cost and its reward amount; the
 * constructor sets all three fields once and the getters only read them.
 */
package net.fenvaro.android.xmlparser.reward;

public class RewardInfo {
    private final String title;
    private final int coinCost;
    private final int rewardAmount;

    public RewardInfo(String title, int coinCost, int rewardAmount) {
        this.title = title;
        this.coinCost = coinCost;
        this.rewardAmount = rewardAmount;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public int getCoinCost() {
        return coinCost;
    }

    public String getTitle() {
        return title;
    }

}
