/*
 * Keeps one lazily created instance holding the root directory, which is found once when that
 * instance is built, and a table of per-thread maps of context values. The directory getters build
 * config and log paths from that root and from the calling thread's contextDir value. Values are
 * stored and read per Thread object, so a value set on one thread is not seen by another. Every
 * hundredth setContext call drops the maps of threads that have ended.
 */
package com.brilatia.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * application context functionality
 */

public final class AppContext {
	private static final String ROOT_FILE = "QSI.properties";
	private static final String ROOT_TAG = "QSIRoot";

	private static final String ROOT_PROPERTY = "QSI.Root.Dir";

	private static final int PURGE_COUNT = 100;

	protected static final String CONFIG_DIR = "config";

	protected static final String LOG_DIR = "log";

	public static final String CONTEXT_DIR_TAG = "contextDir";

	public static final String EXE_ID_TAG = "exeId";

	public static final String SESSION_ID_TAG = "sessionId";

	public static final String USER_NAME_TAG = "userName";

	public static final String EXE_ID_PAYGATEWAY = "PAY";

	public static final String EXE_ID_SSLGATEWAY = "SSL";

	public static final String EXE_ID_DIRECTPAYMENTSEND = "DPS";

	public static final String EXE_ID_SYSADMIN = "PSA";

	public static final String EXE_ID_DRTHREAD = "DRT";

	public static final String EXE_ID_MERCHANTQUERY = "PMQ";

	public static final String EXE_ID_MERCHANTDETAIL = "PMD";

	public static final String EXE_ID_DIRECTACK = "ACK";

	public static final String EXE_ID_REMOTEGWSRV = "RGW";

	private static AppContext m_instance;

	/**
	 * Found in the field initializer, so the first getInstance call does the search, and an Error
	 * from findRoot propagates out of that call.
	 */
	private final File m_root = findRoot();

	/**
	 * Maps each Thread to its own Hashtable of context values.
	 */
	private final Hashtable m_context = new Hashtable();

	/**
	 * Counts setContext calls since the last purge and is compared against PURGE_COUNT.
	 */
	private int m_callCount = 0;

	private AppContext() {

	}

	/**
	 * get the application context
	 */
	public static synchronized AppContext getInstance() {
		if (m_instance == null)
			m_instance = createInstance();

		return m_instance;
	}

	/**
	 * get the root directory
	 */
	public static File getRootDir() {
		return getInstance().m_root;
	}

	/**
	 * get the root configuration directory
	 */
	public static File getConfigDir() {
		return new File(getRootDir(), CONFIG_DIR);
	}

	/**
	 * get the context directory
	 */
	public static File getContextDir() {
		String contextDir = (String) getContext(CONTEXT_DIR_TAG);

		// contextDir is taken relative to the root: a value of shop under root /r gives /r/shop,
		// and no value gives /r itself.
		return (contextDir == null) ? getRootDir() : new File(getRootDir(),
				contextDir);
	}

	/**
	 * get the context configuration directory
	 */
	public static File getContextConfigDir() {
		return new File(getContextDir(), CONFIG_DIR);
	}

	/**
	 * get the context log directory
	 */
	public static File getContextLogDir() {
		return new File(getContextDir(), LOG_DIR);
	}

	/**
	 * set a context value for the current thread
	 */
	public static synchronized void setContext(Object key, Object value) {
		AppContext instance = getInstance();

		// Counted before the lookup, so a purge on the hundredth call can drop ended threads' maps
		// but never the current thread's, which is still alive.
		instance.checkContextCount();

		Hashtable hash = (Hashtable) instance.m_context.get(Thread
				.currentThread());

		// The first value set on a thread creates its map, and later calls reuse it.
		if (hash == null) {
			hash = new Hashtable();
			instance.m_context.put(Thread.currentThread(), hash);
		}
		hash.put(key, value);
	}

	/**
	 * get a context value for the current thread
	 */
	public static Object getContext(Object key) {
		Hashtable hash = (Hashtable) getInstance().m_context.get(Thread
				.currentThread());

		if (hash != null)
			return hash.get(key);

		return null;
	}

	/**
	 * clear the context of the current thread
	 */
	public static void clearContext() {
		// Drops all of the current thread's values at once, so getContext returns null for any key
		// until setContext is called again.
		getInstance().m_context.remove(Thread.currentThread());
	}

	/**
	 * find the root
	 */
	public File findRoot() {
		// Returns the first directory found, trying the system property, then the working
		// directory, then each classpath entry.
		File root;

		root = checkSystemPropertyForQsiRoot();
		if (root != null)
			return root;

		root = checkUserDirForQsiRoot();
		if (root != null)
			return root;

		root = checkClasspathForQsiRoot();
		if (root != null)
			return root;

		// Thrown as an Error, so it passes through catch blocks that only handle Exception.
		throw new Error("cannot locate QSI root directory");
	}

	/**
	 * check the system property for QSI root
	 */
	File checkSystemPropertyForQsiRoot() {
		String possibleRoot = System.getProperty(ROOT_PROPERTY);

		// The property value is used as given and is not checked to exist or to be a directory.
		return (possibleRoot == null) ? null : new File(possibleRoot);
	}

	/**
	 * check the user directory for QSI root
	 */
	File checkUserDirForQsiRoot() {
		String possibleRoot = System.getProperty("user.dir");

		return (possibleRoot == null) ? null : checkDirectoryForQsiRoot(new File(
				possibleRoot));
	}

	/**
	 * checked the class path for a QSI root
	 */
	private File checkClasspathForQsiRoot() {
		String classPath = System.getProperty("java.class.path");
		String separator = System.getProperty("path.separator");
		StringTokenizer st = new StringTokenizer(classPath, separator);

		File root = null;
		// Stops at the first entry that yields a root; entries that are not directories, such as
		// archive files, give null in checkDirectoryForQsiRoot.
		for (; st.hasMoreTokens() && root == null;) {
			String token = st.nextToken();
			File path = new File(token);
			root = checkDirectoryForQsiRoot(path);
		}

		return root;
	}

	/**
	 * check a specified directory for the QSI root
	 */
	private File checkDirectoryForQsiRoot(File path) {
		if (!path.isDirectory())
			return null;

		File file = new File(path, ROOT_FILE);

		System.err.println("looking for " + file.getAbsolutePath());

		return (!file.exists()) ? null : checkFileForQsiRoot(file);
	}

	/**
	 * check a specified file for the QSI root
	 */
	private File checkFileForQsiRoot(File file) {
		// A read failure is swallowed and treated like a missing tag, so the search goes on to the
		// next source.
		try (FileInputStream in = new FileInputStream(file)) {
			String message;
			Properties prop = new Properties();
			prop.load(in);

			String root = prop.getProperty(ROOT_TAG);

			if (root != null) {
				message = "found " + ROOT_TAG + " entry in "
						+ file.getAbsolutePath() + ": " + root;
			} else {
				message = "cannot find " + ROOT_TAG + " entry in "
						+ file.getAbsolutePath();
			}
			System.err.println(message);
			// The tag's value becomes the root, which need not be the directory holding the
			// properties file.
			return (root == null) ? null : new File(root);
		} catch (IOException ex) {
		}

		return null;
	}

	/**
	 * purge the contexts of threads that are no longer alive
	 */
	void purgeContextDir() {
		Enumeration keys = m_context.keys();

		while (keys.hasMoreElements()) {
			Thread thread = (Thread) keys.nextElement();

			// Only ended threads are removed; a live thread that never calls clearContext keeps
			// its map.
			if (!thread.isAlive())
				m_context.remove(thread);
		}
	}

	void checkContextCount() {
		// Pre-increment, so the purge runs on the hundredth call and the count then restarts from
		// zero.
		if (++m_callCount == PURGE_COUNT) {
			purgeContextDir();
			m_callCount = 0;
		}
	}

	/**
	 * create the context instance
	 */
	private static synchronized AppContext createInstance() {
		// Checked again here; both methods are synchronized on the class, so only one instance is
		// ever built.
		if (m_instance == null)
			m_instance = new AppContext();

		return m_instance;
	}
}
