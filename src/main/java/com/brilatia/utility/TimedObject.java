package com.brilatia.utility;

/**
 * TimedObject is a simple class that wraps an object with the current
 * timestamp.  This allows a user to determine when an object was last
 * touched and take additional steps if necessary.  By default, the
 * the timestamp is set when the object is initialized.
 */
public class 
TimedObject 
{
    // Wrapped object
    private Object m_object;
    // Last access time
    private long   m_age;
 
    /**
     * Constructor
     * @param object object to be timed
     */
    public 
    TimedObject(Object object) 
    {
        m_object = object;

        // Sets the timestamp at construction, so getAge counts from creation until the first
        // touch.
        touch();
    }
                   
    /**
     * Updates last access time of wrapped object
     */
    public void
    touch()
    {
        m_age = System.currentTimeMillis();
    }

    /**
     * Get age of wrapped object in milliseconds
     */
    public long
    getAge()
    {
        // Based on wall-clock milliseconds, so a clock set backwards can make this negative.
        return System.currentTimeMillis() - m_age;        
    }
        
    /**
     * Get last access time of wrapped object
     */
    public long
    getLastTouchTime()
    {
        return m_age;
    }

    /**
     * Get a reference to the wrapped object, and update its timestamp
     * @return the wrapped object
     */
    public Object
    getRefreshedObject()
    {
        // Touches before returning, so a fetch through this method counts as an access.
        touch();
        return m_object;
    }
}
