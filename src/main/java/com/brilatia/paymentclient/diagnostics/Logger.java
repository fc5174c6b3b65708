package com.brilatia.paymentclient.diagnostics;

import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class is responsible for writing the messages to screen
 * and to the file so it can be saved and viewed later.
  */
public class Logger implements DiagnosticMessage
{
	/* Constants */
	private static final String DATE_FORMAT = "ddMMyyyyHHmmss";
	private static final String FILE_NAME = "PaymentClientDiagnostics";
	private static final String FILE_EXT = ".log";

	/**
	 * Read once at class load. It falls back to "\n" when a security manager forbids reading
	 * line.separator.
	 */
	private static final String LINE_RETURN = getLineSeparator();

	/* Instance Variables */
	private String m_filename;
	/**
	 * Holds every writeMessage string until writeToFile. Output from writeConversation goes only
	 * to the console and is never saved.
	 */
	private Vector m_saveToFile;

	public Logger()
	{
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		// ddMMyyyyHHmmss adds 14 digits, giving PaymentClientDiagnostics + 14 digits + ".log". Two
		// Loggers created in the same second share one name, and the file is opened for append.
		m_filename = FILE_NAME + formatter.format(new Date()) + FILE_EXT;
		m_saveToFile = new Vector();
	}

	public void writeConversation(String message)
	{
		System.out.print(searchAndReplace(message));
	}

	public void writeConversation(String message, String[] messageValues)
	{
		// Markers must be replaced before format is called, because MessageFormat throws on a
		// non-numeric argument such as {lf}.
		String messageStr = MessageFormat.format(searchAndReplace(message), messageValues);
		System.out.print(messageStr);
	}

	/**
	 * The card number with all but its last four digits masked, for messages that are saved.
	 */
	public static String maskCardNumber(String cardNumber)
	{
		int shown = Math.max(cardNumber.length() - 4, 0);
		return cardNumber.substring(0, shown).replaceAll(".", "*") + cardNumber.substring(shown);
	}

	public void writeMessage(String message)
	{
		String messageStr = searchAndReplace(message);

		System.out.print(messageStr);
		m_saveToFile.addElement(messageStr);
	}

	public void writeMessage(String message, String[] messageValues)
	{
		String messageStr = MessageFormat.format(searchAndReplace(message), messageValues);

		System.out.print(messageStr);
		m_saveToFile.addElement(messageStr);
	}

	public void writeMessage(Throwable thrown)
	{
		// Only toString plus a line break is saved to the file. The stack trace goes to standard
		// error alone.
		String exString = thrown.toString() + LINE_RETURN;

		System.out.print(exString);
		thrown.printStackTrace();
		m_saveToFile.addElement(exString);
	}

	public void writeToFile()
	{

		FileWriter fileWriter = null;

		try
		{
			// create/open the file to write the diagnostic details
			fileWriter = new FileWriter(m_filename, true);

			// write the messages in the vector to the file
			String message;
			for (int i = 0; i < m_saveToFile.size(); i++)
			{
				message = (String) m_saveToFile.elementAt(i);
				fileWriter.write(message);
				fileWriter.flush();
			}
			// The buffer is cleared only after every message is written. On an IOException the
			// messages stay queued, with FILE_ERROR appended behind them.
			m_saveToFile = new Vector();
		}
		catch (IOException ex)
		{
			writeMessage(FILE_ERROR, new String[]{m_filename});
		}
		finally
		{
			if (fileWriter != null)
			{
				try
				{
					fileWriter.close();
				}
				catch (IOException ex)
				{
					// do nothing
				}
			}
		}
	}

	/**
	 * Replaces every {lf} with LINE_RETURN; for example, "a{lf}b" becomes "a", the separator, then
	 * "b". Text without {lf} is returned unchanged.
	 */
	private String searchAndReplace(String text)
	{

		StringBuffer returnStr;
		int start;
		int stop;

		returnStr = new StringBuffer();
		// search through the message for the key string and replace it.
		start = 0;
		stop = text.indexOf(RETURN);
		if (stop == -1)
		{
			return text;
		}
		while (stop != -1)
		{
			returnStr.append(text.substring(start, stop));
			returnStr.append(LINE_RETURN);
			// Resume searching after the four characters of {lf}.
			start = stop + RETURN.length();
			stop = text.indexOf(RETURN, start);
		}

		returnStr.append(text.substring(start));

		return returnStr.toString();

	}

	private static String getLineSeparator()
	{
		try
		{
			return System.getProperty("line.separator");
		}
		catch (SecurityException se)
		{
			return "\n";
		}

	}
}
