package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A sectioned profile file read from AppContext's config directory: "[section]" lines start a
 * section, "key=value" lines below belong to it, and lines starting with '#' or ';' are comments.
 * A file that can't be read leaves the profile empty, as PropertyFile does.
 */
public class ProfileFile
{
	private static LoggingDelegate m_log = Logging.getInstance().getDelegate(ProfileFile.class);

	private final Map m_sections = new LinkedHashMap();

	public ProfileFile(String filename)
	{
		File file = new File(AppContext.getConfigDir(), filename);
		m_log.debug("Loading profile data: " + file.getAbsolutePath());
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			Properties section = null;
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				int equals = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]"))
				{
					section = new Properties();
					m_sections.put(line.substring(1, line.length() - 1).trim(), section);
				}
				else if (section != null && equals > 0 && !line.startsWith("#") && !line.startsWith(";"))
				{
					section.setProperty(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
		catch (Exception e)
		{
			m_log.debug("Profile file " + filename + " cannot be read. (" + e.getMessage() + ")");
		}
	}

	public Enumeration sections()
	{
		return Collections.enumeration(m_sections.keySet());
	}

	public String getString(String section, String key)
	{
		Properties values = (Properties)m_sections.get(section);
		return values == null ? null : values.getProperty(key);
	}
}
