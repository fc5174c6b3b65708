/*
 * Splits a string into fields at any of a set of delimiter characters, and also serves as an
 * Enumeration of those fields. nextToken, hasMoreTokens and countTokens all work from the single
 * cursor currentPosition, and each nextToken call moves it past one field. Without returnTokens,
 * an empty field (between adjacent delimiters or before a leading one) comes back as null, and no
 * field is produced after a trailing delimiter. With returnTokens, each delimiter comes back as
 * its own one-character token. countTokens looks ahead without moving the cursor, so a caller can
 * loop a known number of times, as main does.
 */
package com.brilatia.utility;

import com.brilatia.utility.logging.Logging;
import com.brilatia.utility.logging.LoggingDelegate;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class QsiStringTokenizer implements Enumeration {
    private static final LoggingDelegate m_log = Logging.getInstance().getDelegate(QsiStringTokenizer.class);

    /**
     * After a field that ends the string, the cursor sits at maxPosition + 1, which hasMoreTokens
     * still reads as the end.
     */
    private int currentPosition = 0;
    private int maxPosition;
    private String str;
    private String delimiters;
    private boolean retTokens;

    /**
     * A null string becomes empty, so hasMoreTokens is false at once and countTokens gives 0.
     */
    public QsiStringTokenizer(String str, String delim, boolean returnTokens) {
        if (str == null) {
            str = "";
        }
        this.str = str;
        this.maxPosition = str.length();
        this.delimiters = delim;
        this.retTokens = returnTokens;
    }

    public QsiStringTokenizer(String str, String delim) {
        this(str, delim, false);
    }

    public QsiStringTokenizer(String str) {
        this(str, " \t\n\r", false);
    }

    private void skipDelimiters() {
        while (!retTokens && (currentPosition < maxPosition) &&
               (delimiters.indexOf(str.charAt(currentPosition)) >= 0)) {
            currentPosition++;
        }
    }

    /**
     * Only the cursor is checked, so leftover delimiters, as in "a||" after "a", still report
     * more; without returnTokens they come back as null.
     */
    public boolean hasMoreTokens() {
        return (currentPosition < maxPosition);
    }

    public String nextToken() {
        if (currentPosition >= maxPosition) {
            throw new NoSuchElementException();
        }
        int start = currentPosition;
        // Scan to the next delimiter or the end; the field is str from start up to the cursor.
        while ((currentPosition < maxPosition) &&
               (delimiters.indexOf(str.charAt(currentPosition)) < 0)) {
            currentPosition++;
        }
        // If the scan did not move, the character under the cursor is a delimiter; with
        // returnTokens it is returned alone, so "a||b" yields "a", "|", "|", "b".
        if (retTokens && (start == currentPosition) &&
            (delimiters.indexOf(str.charAt(currentPosition)) >= 0)) {
            return str.substring(start, ++currentPosition);
        } else if (!retTokens && (start == currentPosition) &&
              ((delimiters.indexOf(str.charAt(currentPosition)) >= 0))) {
            // For an empty field, step over its closing delimiter and return null rather than "",
            // so "|1" gives null, then "1".
            currentPosition++;
            return null;
        } else {
            // Without returnTokens the post-increment steps past the delimiter that ended the
            // token, or past the end, so the next call starts on the following field; with it the
            // delimiter is left to be returned by the next call.
            return str.substring(start, retTokens ? currentPosition : currentPosition++);
        }
    }

    /**
     * The new delimiter set stays in force for all later calls, countTokens included.
     */
    public String nextToken(String delim) {
        this.delimiters = delim;
        return nextToken();
    }

    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * May return null for an empty field.
     */
    public Object nextElement() {
        return nextToken();
    }

    /**
     * Repeats nextToken's steps without returnTokens on a copy of the cursor: scan to a delimiter
     * or the end, count one, step past. For "1|2|3||" it stops at 1, 3, 5 and 6, giving 4.
     */
    public int countTokens() {
        int count = 0;
        int currpos = currentPosition;
        while (currpos < maxPosition) {
            if (currpos >= maxPosition) {
                return count;
            }
            while (currpos < maxPosition && delimiters.indexOf(str.charAt(currpos)) < 0) {
                currpos++;
            }
            count++;
            currpos++;
        }
        return count;
    }

    /**
     * Logs count and tokens for seven pipe-separated inputs; "||1|2|||" gives 6: null, null, "1",
     * "2", null, null.
     */
    public static void main(String args[]) {
        String opData = "1|2|3|4";
        String opData2 = "|1|2|3|4";
        String opData3 = "1|2|3|4|";
        String opData4 = "1|2|3||";
        String opData5 = "1|2|3||4";
        String opData6 = "||1|2|||";
        String opData7 = null;

        String BILL_ID_ENTRY_SEP = "|";

        m_log.warn("Start Token Test");
        QsiStringTokenizer tok1 = new QsiStringTokenizer(opData, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData);
        int tokCount  = tok1.countTokens();
        m_log.warn("tok count = " + tokCount);
        // The bound comes from countTokens, so nextToken never passes the end.
        for (int i = 0; i < tokCount; i++) {
            String buf = tok1.nextToken();
            m_log.warn("next token = " + buf);
            if (tok1.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        QsiStringTokenizer tok2 = new QsiStringTokenizer(opData2, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData2);
        tokCount  = tok2.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok2.nextToken();
            m_log.warn("next token = " + buf);
            if (tok2.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        QsiStringTokenizer tok3 = new QsiStringTokenizer(opData3, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData3);
        tokCount  = tok3.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok3.nextToken();
            m_log.warn("next token = " + buf);
            if (tok3.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        QsiStringTokenizer tok4 = new QsiStringTokenizer(opData4, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData4);
        tokCount  = tok4.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok4.nextToken();
            m_log.warn("next token = " + buf);
            if (tok4.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        QsiStringTokenizer tok5 = new QsiStringTokenizer(opData5, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData5);
        tokCount  = tok5.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok5.nextToken();
            m_log.warn("next token = " + buf);
            if (tok5.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        QsiStringTokenizer tok6 = new QsiStringTokenizer(opData6, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData6);
        tokCount  = tok6.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok6.nextToken();
            m_log.warn("next token = " + buf);
            if (tok6.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        // The null input becomes "", so the count is 0 and the loop body never runs.
        QsiStringTokenizer tok7 = new QsiStringTokenizer(opData7, BILL_ID_ENTRY_SEP);
        m_log.warn("String is : " + opData7);
        tokCount  = tok7.countTokens();
        m_log.warn("tok count = " + tokCount);
        for (int i = 0; i < tokCount; i++) {
            String buf = tok7.nextToken();
            m_log.warn("next token = " + buf);
            if (tok7.hasMoreTokens()) {
                m_log.warn("has more tokens : TRUE");
            } else {
                m_log.warn("has more tokens : FALSE");
            }
        }
        m_log.warn("UNIT TEST SUCCEEDED");
    }
}
