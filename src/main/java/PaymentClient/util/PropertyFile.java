package PaymentClient.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A class that reads and buffers into memory Properties from a file.  These 
 * property values are returned in shared Properties objects, which will
 * have a permanent life for the life of the application.  So basically you
 * can not GC the objects returned by this class until you are done with the
 * call (Properties props = PropertyFile.getProperties("Blah.properties");)
 */
public class PropertyFile extends Properties 
{ 
	/**
	 * Keyed by the exact path string, so "a.properties" and "./a.properties" are loaded and held
	 * separately. Entries are never removed. Access is guarded by the synchronized getProperties.
	 */
	private static Map s_propertyMap = new HashMap();
    
    /**
     * Private constructor - objects of this type are only created through
     * getProperties.
     */
    private PropertyFile(String filepath) throws IOException
    {
        FileInputStream fp = null;
		try
		{
        	fp = new FileInputStream( filepath );
			load( fp );
			fp.close();
		}
        catch( IOException io )
		{
			if (fp != null)
			{
				try
				{
					//Make sure you close the input stream
					fp.close();
				}
				catch (Exception fpe)
				{
					//swallow exception
				}
			}
            // The message of the original failure is dropped. getProperties turns any failure into
            // null.
            throw new IOException();
		}
    }
    
    /**
     * Get a properties object from a file, which had previously been buffered
     * into memory.
     * @param filepath      The path to the properties configuration file to be loaded
     * @return A reference to a Properties object, or null if the file could not be read
     */
    public synchronized static Properties getProperties(String filepath)
    {
        Properties p = (Properties) s_propertyMap.get(filepath);
        // Failed loads are not cached, so a later call for the same path tries the file again.
        if (p==null)
        {
        	try{
				p = new PropertyFile(filepath);
        	}
        	catch(IOException io)
        	{
		    	return null;
        	}
            // Every caller gets this same object, so changes made by one caller are seen by all
            // later callers for that path.
            s_propertyMap.put(filepath, p);
        }
        return (Properties) s_propertyMap.get(filepath);
    }
}
