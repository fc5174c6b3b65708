/*
 * Loads a Java properties file from disk as soon as an instance is built and offers typed getters
 * and setters over its string entries. Every public constructor ends in the File constructor,
 * which records the path and calls load; a failed read is only logged at debug level and leaves
 * the table empty so the callers' defaults apply. Getters fetch the raw string, usually trim it
 * and convert it, falling back to the supplied default when the key is absent and, for a few
 * types, when parsing fails. The put overloads store plain strings, so that save, which writes
 * through a temporary file, and later getters can read them back.
 */
package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PropertyFile extends java.util.Properties {
	
	static final long serialVersionUID = 2154239522422781657L;
	
	protected File		m_file;
	
	/**
	 * Becomes true only after a complete read in load and stays false when the file is missing or
	 * unreadable, so isLoaded tells file values apart from pure defaults.
	 */
	private boolean				m_loaded	= false;
	
	private static LoggingDelegate m_log = Logging.getInstance().getDelegate(PropertyFile.class);
	
	private PropertyFile() {
	}
	
	/**
	 * Maps the class's fully qualified name plus .properties to a file inside
	 * AppContext.getConfigDir(); for example a.b.Widget maps to a.b.Widget.properties there.
	 */
	public PropertyFile(Class clazz) {
		this(clazz.getName() + ".properties");
	}
	
	public PropertyFile(String filename) {
		this(new File(AppContext.getConfigDir(), filename));
	}
	
	/**
	 * All public constructors reach this one, so every instance has already tried to load its file
	 * when it is returned.
	 */
	public PropertyFile(File file) {
		m_file = file;
		if (m_log != null)
			m_log.debug("Loading property data: " + m_file.getAbsolutePath());
		load();
	}
	
	public PropertyFile(File path, String filename) {
		this(new File(path, filename));
	}
	
	public PropertyFile(String path, String filename) {
		this(new File(path, filename));
	}
	
	/**
	 * Merges the file's entries into this table; Properties.load adds or overwrites keys and never
	 * clears existing ones, so a second call keeps keys that were put but are absent from the
	 * file. Any exception, including a missing file, is swallowed and leaves m_loaded unchanged.
	 */
	public void load() {
		try (FileInputStream in = new FileInputStream(m_file)) {
			load(in);
			m_loaded = true;
		} catch (Exception e) {
			// if profile fails to load the defaults will be used
			if (m_log != null && m_file != null) {
				m_log.debug("Property file " + m_file.getName() + " cannot be read. (" + e.getMessage() + "). Default values will be used.");
			}
		}
	}
	
	/**
	 * Stores everything into a sibling file with a .save suffix before the target is deleted and
	 * the temporary file renamed over it, so a failure while storing leaves the old file in place;
	 * on failure the temporary file is removed and the error logged.
	 */
	public void save(String header) {
		File temp = new File(m_file.getPath() + ".save");
		try {
			try (FileOutputStream out = new FileOutputStream(temp)) {
				store(out, header);
			}
			m_file.delete();
			temp.renameTo(m_file);
		} catch (Exception e) {
			m_log.error("Profile data save error: " + m_file.getPath() + ": " + e.getMessage());
			temp.delete();
		}
	}
	
	public boolean isLoaded() {
		return m_loaded;
	}
	
	public String getPath() {
		return m_file.getPath();
	}
	
	/**
	 * Follows Boolean's rule: only the text true in any letter case gives true, so a value such as
	 * yes or 1 gives false rather than the default.
	 */
	public boolean getBoolean(String key, boolean dfault) {
		String text = getProperty(key);
		if (text != null)
			return (new Boolean(text.trim())).booleanValue();
		else
			return dfault;
	}
	
	/**
	 * Takes the first character without trimming, so a value of " x" yields a space; an empty
	 * value throws StringIndexOutOfBoundsException instead of returning the default.
	 */
	public char getChar(String key, char dfault) {
		String text = getProperty(key);
		if (text != null)
			return text.charAt(0);
		else
			return dfault;
	}
	
	/**
	 * Only an absent key yields the default; a present but non-numeric value, even an empty one,
	 * throws NumberFormatException. getLong, getFloat and getDouble below behave the same way.
	 */
	public int getInt(String key, int dfault) throws NumberFormatException {
		String text = getProperty(key);
		if (text != null)
			return Integer.parseInt(text.trim());
		else
			return dfault;
	}
	
	public long getLong(String key, long dfault) throws NumberFormatException {
		String text = getProperty(key);
		if (text != null)
			return Long.parseLong(text.trim());
		else
			return dfault;
	}
	
	public float getFloat(String key, float dfault) throws NumberFormatException {
		String text = getProperty(key);
		if (text != null)
			return new Float(text.trim()).floatValue();
		else
			return dfault;
	}
	
	public double getDouble(String key, double dfault) throws NumberFormatException {
		String text = getProperty(key);
		if (text != null)
			return new Double(text.trim()).doubleValue();
		else
			return dfault;
	}
	
	public Boolean getBoolean(String key) {
		return getBoolean(key, (Boolean)null);
	}
	
	/**
	 * new Boolean never yields null, so the null test only detects a missing key; through
	 * getBoolean(key) a missing key gives null.
	 */
	public Boolean getBoolean(String key, Boolean dfault) {
		Boolean bool = null;
		String text = getProperty(key);
		if (text != null)
			bool = new Boolean(text.trim());
		return (bool != null ? bool : dfault);
	}
	
	public Character getCharacter(String key) {
		return getCharacter(key, (Character)null);
	}
	
	public Character getCharacter(String key, Character dfault) {
		Character ch = null;
		String text = getProperty(key);
		if (text != null)
			ch = new Character(text.charAt(0));
		return (ch != null ? ch : dfault);
	}
	
	public Double getDouble(String key) {
		return getDouble(key, (Double)null);
	}
	
	/**
	 * As in the other boxed number getters, a malformed value throws NumberFormatException instead
	 * of returning the default.
	 */
	public Double getDouble(String key, Double dfault) {
		Double d = null;
		String text = getProperty(key);
		if (text != null)
			d = new Double(text.trim());
		return (d != null ? d : dfault);
	}
	
	public File getFile(String key) {
		return getFile(key, (File)null);
	}
	
	/**
	 * dfault must not be null; as with stored values, its forward slashes become the platform
	 * separator, e.g. logs/app.log becomes logs\app.log on Windows.
	 */
	public File getFile(String key, String dfault) {
		return getFile(key, new File(dfault.replace('/', File.separatorChar)));
	}
	
	public File getFile(String key, File dfault) {
		File file = null;
		String text = getProperty(key);
		if (text != null)
			file = new File(text.trim().replace('/', File.separatorChar));
		return (file != null ? file : dfault);
	}
	
	/**
	 * A relative result, whether from the file or from defFile, keeps only its last name element
	 * and is placed under defPath: a value logs/app.log with defPath /var/x gives /var/x/app.log,
	 * while an absolute value is returned unchanged.
	 */
	public File getFile(String key, File defPath, String defFile) {
		File file = getFile(key, defFile);
		if (!file.isAbsolute()) // relocate to default path
			file = new File(defPath, file.getName());
		return file;
	}
	
	public Float getFloat(String key) {
		return getFloat(key, (Float)null);
	}
	
	public Float getFloat(String key, Float dfault) {
		Float f = null;
		String text = getProperty(key);
		if (text != null)
			f = new Float(text.trim());
		return (f != null ? f : dfault);
	}
	
	public Integer getInteger(String key) {
		return getInteger(key, (Integer)null);
	}
	
	public Integer getInteger(String key, Integer dfault) {
		Integer integer = null;
		String text = getProperty(key);
		if (text != null)
			integer = new Integer(text.trim());
		return (integer != null ? integer : dfault);
	}
	
	public QsiLocale getLocale(String key) {
		return getLocale(key, (QsiLocale) null);
	}
	
	/**
	 * A malformed locale string is logged as a warning and the default returned; QsiLocale(String)
	 * defines the accepted forms.
	 */
	public QsiLocale getLocale(String key, QsiLocale dfault) {
		QsiLocale locale = null;
		try {
			String text = getProperty(key);
			if (text != null)
				locale = new QsiLocale(text.trim());
		} catch (com.brilatia.utility.MalformedLocaleException e) {
			m_log.warn(e.getMessage());
		}
		return (locale != null ? locale : dfault);
	}
	
	public TimeZone getTimeZone(String key) {
		return getTimeZone(key, null);
	}
	
	/**
	 * TimeZone.getTimeZone returns GMT for an unknown ID rather than null, so the default is used
	 * only when the key is missing.
	 */
	public TimeZone getTimeZone(String key, TimeZone dfault) {
		TimeZone timezone = null;
		String text = getProperty(key);
		if (text != null)
			timezone = TimeZone.getTimeZone(text.trim());
		return (timezone != null ? timezone : dfault);
	}
	
	public Date getDateTime(String key, DateFormat df) {
		return getDateTime(key, null, df);
	}
	
	/**
	 * Parses the untrimmed value; a missing key makes df.parse(null) throw, which is swallowed
	 * like any parse error, and the default string is then parsed the same way. Returns null when
	 * both fail.
	 */
	public Date getDateTime(String key, String dfault, DateFormat df) {
		Date date = null;
		String text = getProperty(key);
		try {
			date = df.parse(text);
		} catch (Exception e) {
		}
		if (date == null) {
			try {
				date = df.parse(dfault);
			} catch (Exception e) {
			}
		}
		return date;
	}
	
	public Long getLong(String key) {
		return getLong(key, (Long)null);
	}
	
	public Long getLong(String key, Long dfault) {
		Long l = null;
		String text = getProperty(key);
		if (text != null)
			l = new Long(text.trim());
		return (l != null ? l : dfault);
	}
	
	public String getString(String key) {
		return getProperty(key);
	}
	
	public String getString(String key, String dfault) {
		return getProperty(key, dfault);
	}
	
	public URL getURL(String key) {
		return getURL(key, null);
	}
	
	/**
	 * A malformed URL is logged as a warning and the default returned.
	 */
	public URL getURL(String key, URL dfault) {
		URL url = null;
		try {
			String text = getProperty(key);
			if (text != null)
				url = new URL(text.trim());
		} catch (MalformedURLException e) {
			m_log.warn(e.getMessage());
		}
		return (url != null ? url : dfault);
	}
	
	/**
	 * Each put overload stores the value's string form so the matching getter can parse it back,
	 * e.g. put(k, 2.5) stores 2.5 and getDouble(k, 0) returns 2.5.
	 */
	public void put(String key, boolean value) {
		super.put(key, new Boolean(value).toString());
	}
	
	public void put(String key, char value) {
		super.put(key, new Character(value).toString());
	}
	
	public void put(String key, int value) {
		super.put(key, Integer.toString(value));
	}
	
	public void put(String key, long value) {
		super.put(key, Long.toString(value));
	}
	
	public void put(String key, float value) {
		super.put(key, Float.toString(value));
	}
	
	public void put(String key, double value) {
		super.put(key, Double.toString(value));
	}
	
	public void put(String key, Object value) {
		super.put(key, value.toString());
	}
} // PropertyFile
