package synerio;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Keeps track of the EnviView version number, and can be used to
 * discontinue a version's use after a certain date
 */
public final class EnviViewVersion {
    /* Version (make sure format 2.0 2.0.1 (ONLY major.minor.patch)*/
    private static final String versionString = "2.5.0";
    
    /* Retirement */
    private static final boolean TIME_LIMITED = false;
    /**
     * GregorianCalendar months are zero-based, so Calendar constants are used instead of plain
     * numbers.
     */
    private static final Date RELEASED_DAY = (new GregorianCalendar(2006,java.util.Calendar.MARCH, 31)).getTime();
    private static final Date RETIREMENT_DAY = (new GregorianCalendar(2003,java.util.Calendar.DECEMBER, 1)).getTime();
    private static final Date LAST_WORKING_DAY = (new GregorianCalendar(2002,java.util.Calendar.FEBRUARY, 15)).getTime();
    
    /* Don't change the code below this line */
    public static final void check() { 
    } 
    /**
     * Returns only major.minor.patch, as the note on versionString requires.
     */
    public static final String versionString() { 
        return versionString; 
    }
    public static final Date getLastWorkingDate() { 
        return LAST_WORKING_DAY; 
    }
    public static final boolean isTimeLimited() { 
        return TIME_LIMITED; 
    }
    public static final Date getRetirementDate() { 
        return RETIREMENT_DAY; 
    }
    public static final boolean shouldRetire() { 
        // Compares RETIREMENT_DAY with the current clock, regardless of TIME_LIMITED.
        return RETIREMENT_DAY.before(new Date()); 
    }
    public static final Date getReleasedDate() { 
        return RELEASED_DAY; 
    }
    public static final String getLastWorkingDateString() { 
        return null; 
    }
    public static final String getRetirementDateString() { 
        // Uses the default locale's medium style, so the text differs between locales.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(RETIREMENT_DAY); 
    }
    public static final String getReleasedDateString() { 
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(RELEASED_DAY); 
    }
}
