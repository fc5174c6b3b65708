package com.brilatia.utility.stats;

import com.brilatia.utility.Assert;
import com.brilatia.utility.StringFormat;

/**
 * Holds statistics for minutes, hours and days when it is intended to count
 * the number of objects in use during the period.
 */
public class UsageStats extends PeriodStats {
    /**
     * Only the current minute object is incremented or decremented. For hours and days, min and
     * max come from their subsidiaries instead.
     */
    private int m_currentCount;
    private int m_maxCount;
    private int m_minCount;
    /**
     * Counts increments only. Decrements and resets never reduce it.
     */
    private long m_totalEvents = 0;

    /**
     * Min and max begin at the carried-over count. If 5 instances are still active at rollover,
     * the new period starts with min, max and current all at 5.
     */
    UsageStats(int periodType, int initialCount) {
        super(periodType);
        m_currentCount = initialCount;
        m_minCount = initialCount;
        m_maxCount = initialCount;
    }

    /**
     * Gets the maximum count of objects in use during this statistics period.
     */
    public synchronized int getMaxCount() {
        return m_maxCount;
    }

    /**
     * Gets the minimum count of objects in use during this statistics period.
     */
    public synchronized int getMinCount() {
        return m_minCount;
    }

    /**
     * Gets the current count of objects in use. When an instance is created
     * from an existing instance, this count is copied to the new instance.
     */
    public synchronized int getCurrentCount() {
        return m_currentCount;
    }

    public synchronized long getTotalEvents() {
        return m_totalEvents;
    }

    /**
     * Gets a textual header for the columns containing the values returned by
     * getMinCount, getMaxCount and getTotalEvents.
     */
    public static String getPrintHeader() {
        return "Time                    Min       Max     Total";
    }


    synchronized void incrementCount() {
        m_currentCount++;
        m_totalEvents++;
        if (m_currentCount > m_maxCount) {
            m_maxCount = m_currentCount;
        }
    }

    synchronized void decrementCount() {
        // There is no lower bound. More decrements than increments take both the current count and
        // the min below zero.
        m_currentCount--;
        if (m_currentCount < m_minCount) {
            m_minCount = m_currentCount;
        }
    }

    /**
     * Only current and min go to zero. Max and the event total are kept.
     */
    synchronized void resetCount() {
        m_currentCount = 0;
        m_minCount = 0;
    }

    /**
     * Gets whether this object has lower count than other object.
     * @param other another instance of a UsageStats class.
     * @return true if this object has lower minimum count than the other one,
     *   false if not.
     * @see com.brilatia.utility.stats.PeriodStats#hasLowerMinThan(PeriodStats)
     */
    protected synchronized boolean hasLowerMinThan(PeriodStats other) {
        Assert.isTrue("other period must be a UsageStats",
                other instanceof UsageStats);
        // Reads the other object's field directly while holding only this object's lock.
        return m_minCount < ((UsageStats) other).m_minCount;
    }

    /**
     * Gets whether this object has higher count than other object.
     * @param other another instance of a UsageStats class.
     * @return true if this object has higher maximum count than the other one,
     *   false if not.
     * @see com.brilatia.utility.stats.PeriodStats#hasHigherMaxThan(PeriodStats)
     */
    protected synchronized boolean hasHigherMaxThan(PeriodStats other) {
        Assert.isTrue("other period must be a UsageStats",
                other instanceof UsageStats);
        return m_maxCount > ((UsageStats) other).m_maxCount;
    }

    /**
     * Takes the minimum count from the new minimum subsidiary period.
     * @see com.brilatia.utility.stats.PeriodStats#replacingMinSubsidiaryPeriodWith(PeriodStats)
     */
    protected synchronized void replacingMinSubsidiaryPeriodWith(
            PeriodStats newSubsidiaryPeriodStats) {
        Assert.isTrue("subsidiary period must be a UsageStats",
                newSubsidiaryPeriodStats instanceof UsageStats);
        // For hours and days this overwrites the period's own min, so the result is the lowest
        // minimum among its subsidiaries. Minutes with mins 2, 1, 3 give an hour min of 1.
        m_minCount = ((UsageStats) newSubsidiaryPeriodStats).getMinCount();
    }

    /**
     * Takes the maximum count from the new maximum subsidiary period.
     * @see com.brilatia.utility.stats.PeriodStats#replacingMaxSubsidiaryPeriodWith(PeriodStats)
     */
    protected synchronized void replacingMaxSubsidiaryPeriodWith(
            PeriodStats newSubsidiaryPeriodStats) {
        Assert.isTrue("subsidiary period must be a UsageStats",
                newSubsidiaryPeriodStats instanceof UsageStats);
        // Likewise, minutes with maxes 4, 9, 6 give an hour max of 9, whatever the hour started
        // with.
        m_maxCount = ((UsageStats) newSubsidiaryPeriodStats).getMaxCount();
    }

    /**
     * Adds the total events of the subsidiary period to this one.
     * @see com.brilatia.utility.stats.PeriodStats#subsidiaryPeriodCompleteImpl(PeriodStats)
     */
    protected synchronized void subsidiaryPeriodCompleteImpl(
            PeriodStats subsidiaryPeriodStats) {
        Assert.isTrue("subsidiary period must be a UsageStats",
                subsidiaryPeriodStats instanceof UsageStats);
        // Totals add up across subsidiaries: minutes with 4 and 7 increments give an hour total of
        // 11.
        m_totalEvents += ((UsageStats) subsidiaryPeriodStats).getTotalEvents();
    }

    /**
     * Appends a textual representation of all statistics stored by this object.
     * Columns are provided by getPrintHeader.
     * @see com.brilatia.utility.stats.PeriodStats#printImpl(java.lang.StringBuffer)
     */
    protected synchronized void printImpl(StringBuffer buf) {
        // Each column is 10 wide, so after the 17-character prefix the Min value ends at position
        // 27, as in the header.
        StringFormat.leftPad(Integer.toString(m_minCount), ' ', 10, buf);
        StringFormat.leftPad(Integer.toString(m_maxCount), ' ', 10, buf);
        StringFormat.leftPad(Long.toString(m_totalEvents), ' ', 10, buf);
    }
}
