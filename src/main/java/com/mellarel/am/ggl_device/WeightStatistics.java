/*
 * Accumulates weight statistics one value at a time. Every call to addWeight raises the total
 * count, but only non-null positive weights change the valid count, minimum, maximum and sum.
 */
package com.mellarel.am.ggl_device;

public class WeightStatistics {
    private int mCount = 0;
    private int mValidWeightCount = 0;
    private Double mMinimumWeight = null;
    private Double mMaximumWeight = null;
    private double mTotalWeight = 0;

    public void addWeight(Double weight) {
        mCount++;
        if (weight != null && weight > 0) {
            mValidWeightCount++;
            if (mMinimumWeight == null || weight < mMinimumWeight) {
                mMinimumWeight = weight;
            }
            if (mMaximumWeight == null || weight > mMaximumWeight) {
                mMaximumWeight = weight;
            }
            mTotalWeight += weight;
        }
    }

    public int getCount() {
        return mCount;
    }

    public int getValidWeightCount() {
        return mValidWeightCount;
    }

    public Double getMinimumWeight() {
        return mMinimumWeight;
    }

    public Double getMaximumWeight() {
        return mMaximumWeight;
    }

    public double getTotalWeight() {
        return mTotalWeight;
    }

    /**
     * Returns null instead of dividing by zero when no valid weight has been added; for example,
     * adding 10, null, 0 and 20 gives count 4, valid count 2 and average 15.
     */
    public Double getAverageWeight() {
        Double average = null;
        if (mValidWeightCount > 0) {
            average = mTotalWeight / mValidWeightCount;
        }
        return average;
    }
}
