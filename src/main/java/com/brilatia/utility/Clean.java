package com.brilatia.utility;

/**
 * Provides a thread-based clean up mechanism.
 */

public class Clean extends Thread {

	// Attributes

	private long m_sleepTime;

	private Cleanable m_target;

	private boolean m_stop = false;

	// Constructor
	/**
	 * Create a cleaner object.
	 * 
	 * @param target
	 *            the class to clean
	 * @param sleepTime
	 *            time to sleep in milliseconds
	 */
	public Clean(Cleanable target, long sleepTime) {

		super();

		m_target = target;
		m_sleepTime = sleepTime;
	}

	/**
	 * Cause the cleaning thread to stop. Note the thread may not stop
	 * immediately. It will only stop when it can get back to the run() method,
	 * i.e. when it is not sleeping.
	 */
	public void setStop() {
		// The interrupt wakes a sleeping thread, so the stop is seen without waiting out the
		// interval.
		m_stop = true;
		interrupt();
	}

	/**
	 * Run should do nothing except wait a while and then clean the target.
	 */
	public void run() {
		while (!m_stop) {
			try {
				sleep(m_sleepTime);
			} catch (InterruptedException e) {
			}

			// Checked again after waking, so a stop during the sleep skips the pending clean.
			if (!m_stop) {
				m_target.clean();
			}
		}
	}

}
