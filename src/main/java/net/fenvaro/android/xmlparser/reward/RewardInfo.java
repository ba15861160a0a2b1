package net.fenvaro.android.xmlparser.reward;

/**
 * Reward data read by DialogHelper.createRewardedVideoDialog when one is passed in.
 */
public class RewardInfo {

    public int getRewardAmount() {
        throw null;
    }

    public int getCoinCost() {
        throw null;
    }

    public String getTitle() {
        throw null;
    }

}
