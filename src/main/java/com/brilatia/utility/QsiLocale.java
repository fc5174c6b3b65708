/*
 * Wraps a java.util.Locale and resolves file paths to their most specific localized variant on
 * disk. getFile first consults a shared Cachetable of found files, then tries locale-suffixed
 * names through getLocaleFile, then the fallback set by setDefault or the JVM default locale, and
 * finally the plain path. Found files are cached per path and locale, while paths found unreadable
 * go into a static table that nothing in this class clears, so a file created later under such a
 * path is not picked up by that route. The class also offers locale formatting helpers and the
 * suffix list used for resource lookup.
 */
package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.File;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class QsiLocale implements java.io.Serializable, Cloneable {
	
	static final long serialVersionUID = 2796173905634974016L;
	
	/**
	 * Wrappers for the java.util.Locale constants with no fallback set; since they are shared,
	 * calling setDefault on one changes lookups for every user of that constant.
	 */
	public  static final QsiLocale ENGLISH = new QsiLocale(Locale.ENGLISH);
	
	public  static final QsiLocale FRENCH = new QsiLocale(Locale.FRENCH);
	
	public  static final QsiLocale GERMAN = new QsiLocale(Locale.GERMAN);
	
	public  static final QsiLocale ITALIAN = new QsiLocale(Locale.ITALIAN);
	
	public  static final QsiLocale JAPANESE = new QsiLocale(Locale.JAPANESE);
	
	public  static final QsiLocale KOREAN = new QsiLocale(Locale.KOREAN);
	
	public  static final QsiLocale CHINESE = new QsiLocale(Locale.CHINESE);
	
	public  static final QsiLocale SIMPLIFIED_CHINESE = new QsiLocale(Locale.SIMPLIFIED_CHINESE);
	
	public  static final QsiLocale TRADITIONAL_CHINESE = new QsiLocale(Locale.TRADITIONAL_CHINESE);
	
	public  static final QsiLocale FRANCE = new QsiLocale(Locale.FRANCE);
	
	public  static final QsiLocale GERMANY = new QsiLocale(Locale.GERMANY);
	
	public  static final QsiLocale ITALY = new QsiLocale(Locale.ITALY);
	
	public  static final QsiLocale JAPAN = new QsiLocale(Locale.JAPAN);
	
	public  static final QsiLocale KOREA = new QsiLocale(Locale.KOREA);
	
	public  static final QsiLocale CHINA = new QsiLocale(Locale.CHINA);
	
	public  static final QsiLocale PRC = new QsiLocale(Locale.PRC);
	
	public  static final QsiLocale TAIWAN = new QsiLocale(Locale.TAIWAN);
	
	public  static final QsiLocale UK = new QsiLocale(Locale.UK);
	
	public  static final QsiLocale US = new QsiLocale(Locale.US);
	
	public  static final QsiLocale CANADA = new QsiLocale(Locale.CANADA);
	
	public  static final QsiLocale CANADA_FRENCH = new QsiLocale(Locale.CANADA_FRENCH);
	
	
	/**
	 * Shared by all instances; keys are Pair objects of a path and a QsiLocale or Locale, values
	 * are the File found for them.
	 */
	private static Cachetable m_cache = new Cachetable(60000L);
	
	/**
	 * Paths found unreadable, keyed by the path string alone regardless of locale; entries are
	 * only ever added.
	 */
	private static Hashtable m_nonExistentFiles = new Hashtable();
	
	private static final LoggingDelegate m_log = Logging.getInstance().getDelegate(QsiLocale.class);
	
	private static boolean m_logExtraDebug = false; // enable this to see repeated hunt for missing localized files in log
	
	private Locale m_locale;
	
	/**
	 * Fallback consulted by getFile when no file exists for this locale; equals and hashCode
	 * ignore it.
	 */
	private QsiLocale m_default;
	
	private String[] m_localeExtensions;
	
	public QsiLocale(String language, String country, String variant) {
		m_locale = new Locale(language, country, variant);
	}
	
	public QsiLocale(String language, String country) {
		m_locale = new Locale(language, country);
	}
	
	/**
	 * StringTokenizer drops empty tokens, so the text splits into non-empty parts: en_US gives
	 * language en and country US, while en__POSIX gives two tokens and treats POSIX as the
	 * country. Empty text or four or more parts throws MalformedLocaleException; the catch is not
	 * reached because the token count is checked first.
	 */
	public QsiLocale(String text) throws com.brilatia.utility.MalformedLocaleException {
		StringTokenizer tok = new StringTokenizer(text, "_");
		
		try {
			switch (tok.countTokens()) {
			case 1:
				m_locale = new Locale((String)tok.nextElement(), "");
				break;
			case 2:
				m_locale = new Locale((String)tok.nextElement(), (String)tok.nextElement());
				break;
			case 3:
				m_locale = new Locale((String)tok.nextElement(), (String)tok.nextElement(), (String)tok.nextElement());
				break;
			default:
				throw new com.brilatia.utility.MalformedLocaleException(QsiError.BADLOCALE, text);
			}
		} catch (NoSuchElementException e) {
			Assert.shouldNotReachHere();
		}
	}
	
	public QsiLocale(Locale locale) {
		m_locale = locale;
	}
	
	public void setDefault(QsiLocale dfault) {
		m_default = dfault;
	}
	
	public QsiLocale getDefault() {
		return m_default;
	}
	
	public Locale getLocale() {
		return m_locale;
	}
	
	public NumberFormat getNumberFormat() {
		return NumberFormat.getNumberInstance(m_locale);
	}
	
	public NumberFormat getCurrencyFormat() {
		return NumberFormat.getCurrencyInstance(m_locale);
	}
	
	public NumberFormat getPercentageFormat() {
		return NumberFormat.getPercentInstance(m_locale);
	}
	
	/**
	 * Lookup order: the cache entry for this path and locale, suffixed names for m_locale, then
	 * m_default's own full lookup, or the JVM default locale's suffixed names when no fallback is
	 * set or it equals this locale, and last the unsuffixed path unless already recorded as
	 * missing. Only a found file is cached, so a null result is worked out again next time, though
	 * known-missing paths skip the disk.
	 */
	public File getFile(String path) {
		if (path == null)
			throw new NullPointerException();
		
		File file = null;
		
		Pair cacheKey = new Pair(path, this);
		
		file = (File)m_cache.get(cacheKey);
		if (file != null) {
			return file;
		}
		
		if (m_locale != null) {
			file = getLocaleFile(path, m_locale);
		}
		
		if (file == null) {
			if (m_default != null && !m_default.equals(m_locale)) {
				file = m_default.getFile(path);
			} else {
				file = getLocaleFile(path, Locale.getDefault());
			}
		}
		
		if (file == null && m_nonExistentFiles.containsKey(path) == false) {
			file = new File(path);
			
			if (m_logExtraDebug)
				m_log.debug("looking for " + path);
			
			if (!file.canRead()) {
				file = null;
				
				m_nonExistentFiles.put(path, Boolean.TRUE);
			}
		}
		
		if (file != null) {
			m_cache.put(cacheKey, file);
		}
		
		return file;
	} // QsiLocale.getFile()
	
	/**
	 * Joins directory and name with one separator, e.g. conf and app.txt give conf/app.txt on a
	 * Unix-like system; a path already ending in the separator gets no second one, and a null path
	 * means the name is used alone.
	 */
	public File getFile(String path, String name) {
		if (name == null)
			throw new NullPointerException();
		
		if (path != null) {
			if (path.endsWith(File.separator))
				return getFile(path + name);
			else
				return getFile(path + File.separator + name);
		} else {
			return getFile(name);
		}
	}
	
	public File getFile(File dir, String name) {
		return getFile(dir.getPath(), name);
	}
	
	/**
	 * Uses the absolute path, so the same file reached through a relative string has a different
	 * cache entry.
	 */
	public File getFile(File path) {
		return getFile(path.getAbsolutePath());
	}
	
	/**
	 * Reports true only when a class named baseName_locale is loadable, e.g. Messages_fr_FR;
	 * bundles stored as property files are not detected.
	 */
	public boolean isSupported(String baseName) {
		try {
			Class.forName(baseName + "_" + m_locale.toString());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	public String getLanguage() {
		return m_locale.getLanguage();
	}
	
	public String getCountry() {
		return m_locale.getCountry();
	}
	
	public String getVariant() {
		return m_locale.getVariant();
	}
	
	public String toString() {
		return m_locale.toString();
	}
	
	public String getISO3Language() throws java.util.MissingResourceException {
		return m_locale.getISO3Language();
	}
	
	public String getISO3Country() throws java.util.MissingResourceException {
		return m_locale.getISO3Country();
	}
	
	public String getDisplayLanguage() {
		return m_locale.getDisplayLanguage();
	}
	
	public String getDisplayLanguage(Locale inLocale) {
		return m_locale.getDisplayLanguage(inLocale);
	}
	
	public String getDisplayCountry() {
		return m_locale.getDisplayCountry();
	}
	
	public String getDisplayCountry(Locale inLocale) {
		return m_locale.getDisplayCountry(inLocale);
	}
	
	public String getDisplayVariant() {
		return m_locale.getDisplayVariant();
	}
	
	public String getDisplayVariant(Locale inLocale) {
		return m_locale.getDisplayVariant(inLocale);
	}
	
	public String getDisplayName() {
		return m_locale.getDisplayName();
	}
	
	public String getDisplayName(Locale inLocale) {
		return m_locale.getDisplayName(inLocale);
	}
	
	/**
	 * Shallow copy: the clone shares the Locale, the fallback and the suffix array with the
	 * original.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	/**
	 * Matches the wrapped Locale's hash, since equals compares only the wrapped Locale and also
	 * accepts a plain Locale.
	 */
	public int hashCode() {
		return m_locale.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof QsiLocale) {
			QsiLocale other = (QsiLocale)obj;
			return m_locale.equals(other.m_locale);
			
		} else if (obj instanceof Locale) {
			Locale other = (Locale)obj;
			return m_locale.equals(other);
		} else {
			return false;
		}
	}
	
	/**
	 * Splits off an extension only when the last period comes after the last separator, so a dot
	 * in a directory name is not taken as one. It inserts _ plus the locale before the extension
	 * and drops one trailing element per round: for conf/msgs.txt and en_US it tries
	 * conf/msgs_en_US.txt, then conf/msgs_en.txt, and returns null once only the underscore would
	 * remain, leaving the bare name to the caller.
	 */
	private static File getLocaleFile(String name, Locale locale) {
		int lastPeriod = name.lastIndexOf('.');
		int lastSeparator = name.lastIndexOf(File.separatorChar);
		String baseName;
		String extension;
		
		if (lastPeriod > lastSeparator) {
			baseName = name.substring(0, lastPeriod);
			extension = name.substring(lastPeriod);
		} else {
			baseName = name;
			extension = "";
		}
		int baseLength = baseName.length() + extension.length();
		
		StringBuffer buf = new StringBuffer(50);
		buf.append("_");
		buf.append(locale.toString());
		String localeString = buf.toString();
		
		while (true) {
			buf.setLength(0);

			int currentLength = baseLength + localeString.length();
			
			buf.ensureCapacity(currentLength);
			
			// build new name
			buf.append(baseName);
			buf.append(localeString);
			buf.append(extension);
			String currentPath = buf.toString();
			
			buf.setLength(0);
			buf.ensureCapacity(12 + currentLength);
			buf.append("looking for ");
			buf.append(currentPath);
			if (m_logExtraDebug)
				m_log.debug(buf.toString());
			
			// check cache
			Pair cacheKey = new Pair(currentPath, locale);
			// Each candidate is checked against both tables: a cached file is returned at once, a
			// recorded miss skips the disk check, and a newly found readable file is cached under
			// this candidate and locale.
			File file = (File)m_cache.get(cacheKey);
			if (file != null) {
				return file;
			} else {
				// look for file
				if (m_nonExistentFiles.containsKey(currentPath) == false) {
					file = new File(currentPath);
					
					if (file.canRead()) {
						m_cache.put(cacheKey, file);
						return file;
					} else {
						// remember the non-existent file
						m_nonExistentFiles.put(currentPath, Boolean.TRUE);
					}
				}
			}
			
			// whack off any trailing elements
			int lastUnderscore = localeString.lastIndexOf('_');
			
			if (lastUnderscore == 0) {
				// localeString == "_"
				return null;
			} else {
				localeString = localeString.substring(0, lastUnderscore);
			}
		}
	} // QsiLocale.getLocaleFile()
	
	/**
	 * For en_US the result is _en_US, _en and the empty suffix; a null locale gives only the empty
	 * suffix.
	 */
	private void setLocaleExtensions() {
		String variant;
		String country;
		String language;
		int ext = 0;
		
		//
		// Construct array of valid locale suffixes in order of increasing
		// generality for read-only resources.  For example, items from
		// ilgc_en_US.txt would be found in:
		//
		// ilgc_en_US.txt
		// ilgc_en.txt
		// ilgc.txt
		//
		// Note that ilgc_US.txt is excluded.
		//
		m_localeExtensions = null;
		
		if (m_locale != null) {
			variant = m_locale.getVariant();
			country = m_locale.getCountry();
			language = m_locale.getLanguage();
			
			if (variant.length() > 0) {
				m_localeExtensions = new String[4];
				m_localeExtensions[ext++] =
						"_" + language + "_" + country + "_" + variant;
			}
			
			if (country.length() > 0) {
				if (m_localeExtensions == null)
					m_localeExtensions = new String[3];
				m_localeExtensions[ext++] =
						"_" + language + "_" + country;
			}
			
			if (language.length() > 0) {
				if (m_localeExtensions == null)
					m_localeExtensions = new String[2];
				m_localeExtensions[ext++] =
						"_" + language;
			}
		}
		
		if (m_localeExtensions == null) {
			m_localeExtensions = new String[1];
		}
		
		m_localeExtensions[ext] = "";
	}
	
	/**
	 * Built on the first call and then returned as the same array object, so changes a caller
	 * makes to it are seen by every later caller.
	 */
	public String[] getLocaleExtensions() {
		if (m_localeExtensions == null)
			setLocaleExtensions();
		return m_localeExtensions;
	} // QsiLocale.getLocaleExtensions()
	
	/**
	 * Returns a fresh one-element array holding only the empty suffix, for lookups that ignore the
	 * locale.
	 */
	public static String[] getEmptyLocaleExtensions() {
		String[] localeExtensions = new String[1];
		localeExtensions[0] = "";
		return localeExtensions;
	} // QsiLocale.getEmptyLocaleExtensions()
	
	
	/**
	 * Self-check of the string constructor: one, two and three part names are compared with their
	 * toString form and four parts must throw; success or the failure message is logged at warn
	 * level.
	 */
	public  static void main(String[] args) {
		try {
			QsiLocale locale;
			
			locale = new QsiLocale("it");
			Assert.equals(locale.toString(), "it");
			
			locale = new QsiLocale("en_GB");
			Assert.equals(locale.toString(), "en_GB");
			
			locale = new QsiLocale("no_NO_NY");
			Assert.equals(locale.toString(), "no_NO_NY");
			
			try {
				locale = new QsiLocale("no_NO_NY_xx");
				Assert.shouldNotReachHere();
			} catch (MalformedLocaleException e) {
			} // ok
			
			
			m_log.warn("UNIT TEST SUCCEEDED");
		} catch (Exception e) {
			m_log.warn(e.getMessage());
		}
	} // QsiLocale.main()
	
} // QsiLocale
