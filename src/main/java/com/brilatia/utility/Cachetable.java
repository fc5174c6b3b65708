package com.brilatia.utility;

import com.brilatia.utility.stats.RateStatsAccumulator;
import com.brilatia.utility.stats.UsageStatsAccumulator;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements a Hashtable that wraps data in TimedObjects and cleans out old
 * entries.
 */

public class Cachetable extends Hashtable implements Cleanable {

	/**
	 * serial version id
	 */
	static final long serialVersionUID = -3284881786958399038L;

	/**
	 * Entry lifetime in milliseconds. Zero or less starts no cleaner thread, and getCleaner then
	 * returns null.
	 */
	private long m_expireTime;

	private Clean m_cleaner;

	private RateStatsAccumulator m_rateStatsAccumulator;

	private UsageStatsAccumulator m_usageStatsAccumulator;

	// Constructors
	/**
	 * Create a hashtable with the given expire time.
	 * 
	 * @param expireTime
	 *            time in milliseconds
	 */
	public Cachetable(long expireTime) {
		super();
		m_expireTime = expireTime;

		if (expireTime > 0) {
			// The cleaner wakes at three quarters of the expire time; 60000 ms gives a 45000 ms
			// interval. As a daemon it does not keep the JVM alive.
			m_cleaner = new Clean(this, (long) (expireTime * .75));
			m_cleaner.setDaemon(true);
			m_cleaner.start();
		}
	}

	/**
	 * set the rate stats accumulator
	 * 
	 * @param rateStatsAccumulator
	 */
	public void setRateStatsAccumulator(
			RateStatsAccumulator rateStatsAccumulator) {
		Assert.isNotNull(rateStatsAccumulator);
		m_rateStatsAccumulator = rateStatsAccumulator;
	}

	/**
	 * get the rate stats accumulator
	 */
	public RateStatsAccumulator getRateStatsAccumulator() {
		return m_rateStatsAccumulator;
	}

	/**
	 * set the usage stats accumulator
	 */
	public void setUsageStatsAccumulator(
			UsageStatsAccumulator usageStatsAccumulator) {
		Assert.isNotNull(usageStatsAccumulator);

		m_usageStatsAccumulator = usageStatsAccumulator;
	}

	/**
	 * get the usage stats accumulator
	 */
	public UsageStatsAccumulator getUsageStatsAccumulator() {
		return m_usageStatsAccumulator;
	}

	/**
	 * put an object into the cache
	 */
	public synchronized Object put(Object key, Object value) {
		if (m_usageStatsAccumulator != null)
			m_usageStatsAccumulator.incrementCount();

		// Values are stored wrapped in TimedObject, so the returned previous value is the wrapper,
		// not the raw value.
		return super.put(key, new TimedObject(value));
	}

	/**
	 * get an object from the cache. the timed object wrapper is stripped away.
	 */
	public synchronized Object get(Object key) {

		if (m_rateStatsAccumulator != null)
			m_rateStatsAccumulator.recordRequest();

		// Every call counts as a request; only hits count as successes.
		TimedObject o = (TimedObject) super.get(key);

		if (o == null)
			return null;

		if (m_rateStatsAccumulator != null)
			m_rateStatsAccumulator.recordSuccess();

		return o.getRefreshedObject();
	}

	/**
	 * touch the timed object
	 */
	public synchronized void touch(Object key) {
		// Uses super.get, so touching neither counts as a request nor unwraps the value.
		TimedObject o = (TimedObject) super.get(key);
		if (o != null)
			o.touch();
	}

	/**
	 * clean out the holding place
	 */
	public synchronized void clean() {
		// Removes the entries not touched for the expire time, each counted out of the usage.
		Iterator entries = values().iterator();
		while (entries.hasNext()) {
			if (((TimedObject) entries.next()).getAge() > m_expireTime) {
				entries.remove();
				if (m_usageStatsAccumulator != null)
					m_usageStatsAccumulator.decrementCount();
			}
		}
	}

	/**
	 * destroy control
	 */
	public synchronized void destroy() {
		// Clears the entries and stops and drops the cleaner thread.
		super.clear();

		if (m_cleaner != null) {
			m_cleaner.setStop();
			m_cleaner = null;
		}
	}

	/**
	 * get the clean up control
	 */
	public Clean getCleaner() {
		return m_cleaner;
	}
}
