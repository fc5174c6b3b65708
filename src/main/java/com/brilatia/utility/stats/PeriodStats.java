package com.brilatia.utility.stats;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract base for statistics objects which hold data for one hour, one day,
 * etc.
 */
public abstract class PeriodStats {
    public static final int PERIOD_MINUTE = 0;
    public static final int PERIOD_HOUR = 1;
    public static final int PERIOD_DAY = 2;

    /**
     * Shared by every instance. The date is always 14 characters, so with the three spaces
     * appended in print each value column starts at position 17, which the subclass header strings
     * are spaced to match.
     */
    private static final SimpleDateFormat s_dateFormatter = new SimpleDateFormat(
            "dd/MM/yy HH:mm");

    /**
     * Set once, when the object is built. Accumulators build a new object at each rollover, so
     * this is also the moment the previous period ended.
     */
    protected final Date m_periodStartTime;
    protected final int m_periodType;
    /**
     * Both stay null until a subsidiary period completes. Print code checks them for null before
     * use.
     */
    protected PeriodStats m_maxSubsidiaryPeriod = null;
    protected PeriodStats m_minSubsidiaryPeriod = null;

    protected PeriodStats(int periodType) {
        m_periodType = periodType;
        // The start time comes from the clock at construction and is never passed in.
        m_periodStartTime = new Date();
    }

    /**
     * Gets the start time of the period represented by this PeriodStats object.
     * This is the time that the previous period expired and this one was
     * created.
     */
    public Date getPeriodStartTime() {
        return m_periodStartTime;
    }

    /**
     * Gets the period type (PERIOD_MINUTE, PERIOD_HOUR, etc) which this object
     * is storing data for.
     */
    public int getPeriodType() {
        return m_periodType;
    }

    /**
     * Gets the subsidiary period which had the minimum value for certain
     * mathematical functions of this class.
     */
    public synchronized PeriodStats getMinSubsidiaryPeriod() {
        return m_minSubsidiaryPeriod;
    }

    /**
     * Gets the subsidiary period which had the maximum value for certain
     * mathematical functions of this class.
     */
    public synchronized PeriodStats getMaxSubsidiaryPeriod() {
        return m_maxSubsidiaryPeriod;
    }

    /**
     * Appends a textual representation of the statistics represented by this
     * object. See getPrintHeader for the column headings.
     */
    public void print(StringBuffer buf) {
        // SimpleDateFormat is not thread-safe, so the shared formatter is used under its own lock.
        synchronized (s_dateFormatter) {
            buf.append(s_dateFormatter.format(m_periodStartTime));
        }
        buf.append("   ");
        printImpl(buf);
    }

    /**
     * Called when a subsidiary PeriodStats object completes. Used to update
     * this object to reflect the subsidiary statistics.
     */
    synchronized void subsidiaryPeriodComplete(PeriodStats subsidiaryPeriodStats) {
        // The first completed subsidiary always becomes both min and max. Comparisons are strict,
        // so on a tie the earlier period is kept.
        if (m_minSubsidiaryPeriod == null
                || subsidiaryPeriodStats.hasLowerMinThan(m_minSubsidiaryPeriod)) {
            // The hook runs before the field is reassigned, so a subclass can still reach the
            // outgoing minimum through m_minSubsidiaryPeriod.
            replacingMinSubsidiaryPeriodWith(subsidiaryPeriodStats);
            m_minSubsidiaryPeriod = subsidiaryPeriodStats;
        }
        if (m_maxSubsidiaryPeriod == null
                || subsidiaryPeriodStats
                        .hasHigherMaxThan(m_maxSubsidiaryPeriod)) {
            replacingMaxSubsidiaryPeriodWith(subsidiaryPeriodStats);
            m_maxSubsidiaryPeriod = subsidiaryPeriodStats;
        }
        // Runs for every subsidiary, after min/max selection, whether or not it replaced either
        // one.
        subsidiaryPeriodCompleteImpl(subsidiaryPeriodStats);
    }

    /**
     * Called when the given subsidiary period is about to become the minimum
     * subsidiary period; subclasses can update their own state as necessary.
     */
    protected abstract void replacingMinSubsidiaryPeriodWith(
            PeriodStats newSubsidiaryPeriodStats);

    /**
     * Called when the given subsidiary period is about to become the maximum
     * subsidiary period; subclasses can update their own state as necessary.
     */
    protected abstract void replacingMaxSubsidiaryPeriodWith(
            PeriodStats newSubsidiaryPeriodStats);

    /**
     * Subclasses should do whatever is necessary to record the statistics of
     * the subsidiary period.
     */
    protected abstract void subsidiaryPeriodCompleteImpl(
            PeriodStats subsidiaryPeriodStats);

    /**
     * For certain mathematical functions, gets whether this object's minimum
     * is lower than that of the other object.
     */
    protected abstract boolean hasLowerMinThan(PeriodStats other);

    /**
     * For certain mathematical functions, gets whether this object's maximum
     * is higher than that of the other object.
     */
    protected abstract boolean hasHigherMaxThan(PeriodStats other);

    /**
     * Subclasses should append a textual representation of all statistics
     * stored by this object.
     */
    protected abstract void printImpl(StringBuffer buf);
}
