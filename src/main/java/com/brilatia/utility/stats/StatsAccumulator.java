package com.brilatia.utility.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class for a statistics accumulator which records statistics for
 * minutes/hours/days and retains a set number of the most recent periods.
 */
public abstract class StatsAccumulator {

    /**
     * Stats for the current minute.
     */
    protected PeriodStats m_minuteStats;
    /**
     * Stats for the current hour.
     */
    protected PeriodStats m_hourStats;
    /**
     * Stats for the current day.
     */
    protected PeriodStats m_dayStats;

    /**
     * The max number of minutes worth of stats to keep in memory.
     */
    protected int m_maxNumMinutes;
    /**
     * The max number of hours worth of stats to keep in memory.
     */
    protected int m_maxNumHours;
    /**
     * The max number of days worth of stats to keep in memory.
     */
    protected int m_maxNumDays;

    /**
     * The n most recent minutes' statistics.
     */
    protected List m_previousMinuteStats = new ArrayList();
    /**
     * The n most recent hours' statistics.
     */
    protected List m_previousHourStats = new ArrayList();
    /**
     * The n most recent days' statistics.
     */
    protected List m_previousDayStats = new ArrayList();

    /**
     * Creates a new accumulator which will store statistics for the specified
     * number of minutes, hours and days.
     * @param maxNumMinutes The number of minutes worth of statistics to
     *   maintain in memory.
     * @param maxNumHours The number of hours worth of statistics to maintain
     *   in memory.
     * @param maxNumDays The number of days worth of statistics to maintain
     *   in memory.
     */
    protected StatsAccumulator(int maxNumMinutes, int maxNumHours, int maxNumDays) {
        m_maxNumMinutes = maxNumMinutes;
        m_maxNumHours = maxNumHours;
        m_maxNumDays = maxNumDays;

        // These calls run from the superclass constructor, before any subclass constructor body,
        // so implementations must not depend on fields the subclass sets itself. A null createFrom
        // marks the first object of each type.
        m_minuteStats = createStatsObject(PeriodStats.PERIOD_MINUTE, null);
        m_hourStats = createStatsObject(PeriodStats.PERIOD_HOUR, null);
        m_dayStats = createStatsObject(PeriodStats.PERIOD_DAY, null);
    }

    /**
     * Gets a list of the most recent minutes' statistics held by this object.
     * The number of minutes will be no greater than the value of maxNumMinutes.
     * @return a list of the most recent minutes statistics, with the oldest
     *   first. The returned list is unmodifiable.
     */
    public List getMinuteStatistics() {
        // A view, not a copy: later rollovers show through it. Rollovers append at the end, so the
        // oldest period is first.
        return Collections.unmodifiableList(m_previousMinuteStats);
    }

    /**
     * Gets a list of the most recent hours' statistics held by this object. The
     * number of hours will be no greater than the value of maxNumHours.
     * @return a list of the most recent hours statistics, with the oldest first.
     */
    public List getHourStatistics() {
        return Collections.unmodifiableList(m_previousHourStats);
    }

    /**
     * Gets a list of the most recent days' statistics held by this object. The
     * number of days will be no greater than the value of maxNumDays.
     * @return a list of the most recent days statistics, with the oldest first.
     */
    public List getDayStatistics() {
        return Collections.unmodifiableList(m_previousDayStats);
    }

    /**
     * Appends a textual representation of all statistics held by this object
     * (for all minutes, hours and days) to a StringBuffer.
     *
     * @param buf The StringBuffer to which the statistics will be printed.
     * @param accumulatorName String which will be used to represent this object
     *   when printed.
     */
    public void printAllStatistics(StringBuffer buf, String accumulatorName) {
        printAccumulatorHeader(buf, accumulatorName);
        printPeriodStats(buf, m_previousMinuteStats, "Minute statistics:");
        printPeriodStats(buf, m_previousHourStats, "Hourly statistics:");
        printPeriodStats(buf, m_previousDayStats, "Daily statistics:");
    }

    /**
     * Subclasses should append a textual header for the accumulator.
     *
     * @param buf The StringBuffer to write to.
     * @param accumulatorName String which identifies this accumulator.
     */
    protected abstract void printAccumulatorHeader(StringBuffer buf,
            String accumulatorName);

    /**
     * Called when a minute is rolled over. The current minute's statistics are
     * stored in the list of previous minutes, passed to the current hour's
     * statistics, and replaced by a new object created by createStatsObject
     * from the completed one.
     */
    void minuteRolled() {
        // Order matters: archive the finished minute, trim the list, feed the minute to the hour,
        // then replace it.
        // The list's lock is the one printAllStatistics holds while it prints the list.
        synchronized (m_previousMinuteStats) {
            m_previousMinuteStats.add(m_minuteStats);
            // Removes at most one entry, which is enough because exactly one is added per rollover.
            // With a limit of 3, a fourth entry drops the oldest. Any negative limit keeps everything,
            // and a limit of 0 leaves the list empty.
            limitListSize(m_previousMinuteStats, m_maxNumMinutes);
        }
        // Minute objects never receive subsidiaryPeriodComplete themselves, so their min/max
        // subsidiary fields stay null.
        m_hourStats.subsidiaryPeriodComplete(m_minuteStats);
        // The lock is on the outgoing object, the same monitor its synchronized record methods
        // use.
        synchronized (m_minuteStats) {
            m_minuteStats = createStatsObject(PeriodStats.PERIOD_MINUTE,
                    m_minuteStats);
        }
    }

    /**
     * @see #minuteRolled
     */
    void hourRolled() {
        // Closes the last minute first, so its counts reach the hour before the hour is archived
        // and passed to the day.
        minuteRolled();
        // The list's lock is the one printAllStatistics holds while it prints the list.
        synchronized (m_previousHourStats) {
            m_previousHourStats.add(m_hourStats);
            limitListSize(m_previousHourStats, m_maxNumHours);
        }
        m_dayStats.subsidiaryPeriodComplete(m_hourStats);
        synchronized (m_hourStats) {
            m_hourStats = createStatsObject(PeriodStats.PERIOD_HOUR,
                    m_hourStats);
        }
    }

    /**
     * @see #minuteRolled
     */
    void dayRolled() {
        // Likewise closes the last hour before the day. The day has no parent period, so nothing
        // is told when it completes.
        hourRolled();
        // The list's lock is the one printAllStatistics holds while it prints the list.
        synchronized (m_previousDayStats) {
            m_previousDayStats.add(m_dayStats);
            limitListSize(m_previousDayStats, m_maxNumDays);
        }
        synchronized (m_dayStats) {
            m_dayStats = createStatsObject(PeriodStats.PERIOD_DAY, m_dayStats);
        }
    }

    /**
     * Creates and initialises a PeriodStats object of the specified type.
     *
     * @param type The period type (PERIOD_MINUTE, etc)
     * @param createFrom An existing object to initialise the new object from,
     *   or null.
     */
    protected abstract PeriodStats createStatsObject(int type,
            PeriodStats createFrom);

    /**
     * Gets the header line for the textual representation of statistics
     * contained in concrete subclass of PeriodStats.
     */
    protected abstract String getStatsPrintHeader();

    /**
     * Keeps the List at the maximum of maxNumElems.
     *
     * @param statsList List of elements to be checked for maximum number
     *            of elements.
     * @param maxNumElems An integer containing the maximum number of elements
     *            to be kept in the List.
     */
    private void limitListSize(List statsList, int maxNumElems) {
        // remove least recent stats if necessary
        // maxNumElems of -1 means unlimited here
        if (maxNumElems > -1 && statsList.size() > maxNumElems)
            statsList.remove(0);
    }

    /**
     * Writes a textual representation of a List of PeriodStats objects to a
     * StringBuffer.
     *
     * @param buf The StringBuffer to write to.
     * @param periodStats List of PeriodStats objects.
     * @param header A string which identifies this list of statistics.
     */
    private void printPeriodStats(StringBuffer buf, List periodStats,
            String header) {
        // Each list gets a blank-line gap, its heading and the column header. Every period row is
        // followed by its min and max subsidiary rows, indented by two spaces.
        buf.append("\n\n");
        buf.append(header);
        buf.append("\n");
        buf.append(getStatsPrintHeader());
        buf.append("\n");
        synchronized (periodStats) {
            for (Iterator iter = periodStats.iterator(); iter.hasNext();) {
                PeriodStats stats = (PeriodStats) iter.next();
                stats.print(buf);
                buf.append('\n');
                // Null for minute rows and for any period that had no subsidiary complete.
                if (stats.getMinSubsidiaryPeriod() != null) {
                    buf.append("  ");
                    stats.getMinSubsidiaryPeriod().print(buf);
                    buf.append(" (min)\n");
                }
                if (stats.getMaxSubsidiaryPeriod() != null) {
                    buf.append("  ");
                    stats.getMaxSubsidiaryPeriod().print(buf);
                    buf.append(" (max)\n");
                }
            }
        }
    }
}
