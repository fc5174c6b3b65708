package com.brilatia.utility.stats;

/**
 * A statistics accumulator for which intended usage is to record successful and
 * failed requests and calculate a rate of success for requests to a service,
 * such as to a web service.
 */
public class RateStatsAccumulator extends StatsAccumulator {

    /**
     * Package-private, so accumulators are built only inside this package. The superclass
     * constructor calls createStatsObject before this body runs.
     */
    RateStatsAccumulator(int maxNumMinutes, int maxNumHours, int maxNumDays) {
        super(maxNumMinutes, maxNumHours, maxNumDays);
    }

    /**
     * Records a new request in the statistics.
     */
    public void recordRequest() {
        ((RateStats) m_minuteStats).recordRequest();
    }

    /**
     * Records a new request as successful in the statistics.
     */
    public void recordSuccess() {
        ((RateStats) m_minuteStats).recordSuccess();
    }

    /**
     * @see com.brilatia.utility.stats.StatsAccumulator#createStatsObject(int, PeriodStats)
     */
    protected PeriodStats createStatsObject(int periodType,
            PeriodStats createFrom) {
        // createFrom is ignored, so every new period starts with zero requests and zero successes.
        return new RateStats(periodType);
    }

    /**
     * Gets a header line for a textual representation of the statistics.
     */
    protected String getStatsPrintHeader() {
        return RateStats.getPrintHeader();
    }

    /**
     * Writes information on this object to a StringBuffer. 
     * @param buf StringBuffer to which information will be written. 
     * @param accumulatorName the name of this object. 
     * @see com.brilatia.utility.stats.StatsAccumulator#printAccumulatorHeader(StringBuffer, java.lang.String)
     */
    protected void printAccumulatorHeader(StringBuffer buf,
            String accumulatorName) {
        // No line break is appended here. printPeriodStats begins each section with its own blank
        // lines.
        buf.append(accumulatorName);
        buf.append(" [Rate statistics accumulator]");
    }
}
