package com.brilatia.utility.stats;

/**
 * A statistics accumulator for which intended usage is to count active instances
 * of something at any given time, such as in-progress requests to a web
 * service.
 */
public class UsageStatsAccumulator extends StatsAccumulator {

    /**
     * Creates a new accumulator which will store statistics for the specified
     * number of minutes, hours and days.
     */
    UsageStatsAccumulator(int maxNumMinutes, int maxNumHours, int maxNumDays) {
        // The superclass constructor calls createStatsObject with a null source for each period
        // type.
        super(maxNumMinutes, maxNumHours, maxNumDays);
    }

    /**
     * Records a new instance in the statistics.
     */
    public void incrementCount() {
        ((UsageStats)m_minuteStats).incrementCount();
    }

    /**
     * Records the completion of an instance in the statistics.
     */
    public void decrementCount() {
       ((UsageStats)m_minuteStats).decrementCount();
    }

    /**
     * Resets the number of instances.
     */
    public void resetCount() {
        ((UsageStats)m_minuteStats).resetCount();
    }

    /**
     * @see com.brilatia.utility.stats.StatsAccumulator#createStatsObject(int, PeriodStats)
     * @return a new UsageStats object. If a UsageStats argument is given, its
     *   current count is copied to the new one.
     */
    protected PeriodStats createStatsObject(int type, PeriodStats createFrom) {
        // Carrying the count over keeps instances still in progress at rollover counted in the new
        // period, so their later decrements start from the real level. With 5 active, the new
        // object starts at 5 for current, min and max, with a total of 0.
        if (createFrom != null) {
            return new UsageStats(type, ((UsageStats)createFrom).getCurrentCount());
        } else {
            // Only the first objects, built by the superclass constructor, reach here, so counting
            // starts from zero.
            return new UsageStats(type, 0);
        }
    }

    /**
     * Gets a header line for a textual representation of the statistics.
     */
    protected String getStatsPrintHeader() {
        return UsageStats.getPrintHeader();
    }

    /**
     * Writes information on this object to a StringBuffer.
     * @param buf StringBuffer to which information will be written.
     * @param accumulatorName the name of this object.
     * @see com.brilatia.utility.stats.StatsAccumulator#printAccumulatorHeader(StringBuffer, java.lang.String)
     */
    protected void printAccumulatorHeader(StringBuffer buf,
            String accumulatorName) {
        buf.append(accumulatorName);
        // No line break follows. The first statistics section supplies its own.
        buf.append(" [Usage statistics accumulator]");
    }
}
