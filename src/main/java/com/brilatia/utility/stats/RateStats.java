package com.brilatia.utility.stats;

import com.brilatia.utility.Assert;
import com.brilatia.utility.StringFormat;

/**
 * Holds statistics for minutes, hours and days when it is intended to calculate
 * a success rate.
 */
public class RateStats extends PeriodStats {
    private long m_numRequests = 0;
    private long m_numSuccesses = 0;

    RateStats(int periodType) {
        super(periodType);
    }

    public synchronized long getNumRequests() {
        return m_numRequests;
    }

    public synchronized long getNumSuccesses() {
        return m_numSuccesses;
    }

    /**
     * Gets the success rate for the period represented by this object. If there
     * are no requests for this period, zero is returned.
     */
    public synchronized float getSuccessRate() {
        // Multiplying by 1.0f forces float division: 3 successes of 4 requests gives 0.75 rather
        // than the integer result 0. A period with no requests reports 0, so an idle period ranks
        // as the lowest rate.
        return (m_numRequests > 0) ? ((1.0f*m_numSuccesses) / m_numRequests)
                : 0;
    }

    /**
     * Gets a textual header for the columns containing the values returned by
     * getNumRequests, getNumSuccesses and getSuccessRate.
     */
    public static String getPrintHeader() {
        return "Time               Requests   Successes   Success rate";
    }

    /**
     * Only the current minute object receives this call. Hours and days get the counts at rollover
     * through subsidiaryPeriodCompleteImpl.
     */
    synchronized void recordRequest() {
        ++m_numRequests;
    }

    /**
     * Counted independently of recordRequest. The rate stays within 0 to 1 only if every success
     * is also recorded as a request.
     */
    synchronized void recordSuccess() {
        ++m_numSuccesses;
    }

    /**
     * Does nothing; rate statistics keep no separate minimum state.
     */
    protected void replacingMinSubsidiaryPeriodWith(PeriodStats newSubsidiaryPeriodStats) {
    }

    /**
     * Does nothing; rate statistics keep no separate maximum state.
     */
    protected void replacingMaxSubsidiaryPeriodWith(PeriodStats newSubsidiaryPeriodStats) {
    }

    /**
     * Adds the requests and successes of the subsidiary period to this one.
     */
    protected synchronized void subsidiaryPeriodCompleteImpl(
            PeriodStats subsidiaryPeriodStats) {
        Assert
                .isTrue("Subsidiary period must be a RateStats",
                        subsidiaryPeriodStats instanceof RateStats);
        // Both counters are summed. Minutes with 3/4 and 6/6 successes/requests give an hour of
        // 9/10, a rate of 0.9.
        m_numSuccesses += ((RateStats) subsidiaryPeriodStats)
                .getNumSuccesses();
        m_numRequests += ((RateStats) subsidiaryPeriodStats).getNumRequests();
    }

    /**
     * Gets whether this object has lower success rate than other object.
     * @param other another instance of a RateStats class. 
     * @return true if this object has lower success rate than the other one,
     *   false if not.
     * @see com.brilatia.utility.stats.PeriodStats#hasLowerMinThan(PeriodStats)
     */
    protected synchronized boolean hasLowerMinThan(PeriodStats other) {
        Assert.isTrue("Other object must be a RateStats", other instanceof RateStats);
        // Ranks by rate, not volume, so a minute with 1 of 1 succeeding outranks one with 999 of
        // 1000.
        return getSuccessRate() < ((RateStats)other).getSuccessRate();
    }

    /**
     * Gets whether this object has higher success rate than other object.
     * @param other another instance of a RateStats class. 
     * @return true if this object has higher success rate than the other one,
     *   false if not.
     * @see com.brilatia.utility.stats.PeriodStats#hasHigherMaxThan(PeriodStats)
     */
    protected synchronized boolean hasHigherMaxThan(PeriodStats other) {
        Assert.isTrue("Other object must be a RateStats", other instanceof RateStats);
        return getSuccessRate() > ((RateStats)other).getSuccessRate();
    }

    /**
     * Appends a textual representation of all statistics stored by this object.
     * Columns are provided by getPrintHeader.
     * @see com.brilatia.utility.stats.PeriodStats#printImpl(java.lang.StringBuffer)
     */
    protected synchronized void printImpl(StringBuffer buf) {
        // The row starts with 17 characters and this 10-wide pad follows, so it ends at position
        // 27, where "Requests" ends in the header.
        StringFormat.leftPad(Long.toString(m_numRequests), ' ', 10, buf);
        StringFormat.leftPad(Long.toString(m_numSuccesses), ' ', 12, buf);
        StringFormat.leftPad(Float.toString(getSuccessRate()), ' ', 12, buf);
    }
}
