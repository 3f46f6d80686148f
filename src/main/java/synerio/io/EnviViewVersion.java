package synerio.io;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Version and release date information of <i>EnviView</i>.
 */
public final class EnviViewVersion {

    private static final String versionString = "2.3.4";

    /**
     * While false, check() does nothing and the dates are informational only.
     */
    private static final boolean TIME_LIMITED = false;
    private static final Date RELEASED_DAY = new GregorianCalendar(2005, Calendar.DECEMBER, 16).getTime();
    /**
     * The retirement date lies before the release date. shouldRetire therefore returns true
     * whenever the clock is past it.
     */
    private static final Date RETIREMENT_DAY = new GregorianCalendar(2003, Calendar.DECEMBER, 1).getTime();
    private static final Date LAST_WORKING_DAY = new GregorianCalendar(2002, Calendar.FEBRUARY, 15).getTime();

    /**
     * Does nothing; this release is not time-limited.
     */
    public static final void check() {
    }


    /**
     * Returns the current software version.
     *
     * @return The version string.
     */
    public static final String versionString() {
        return versionString;
    }

    /**
     * Get last working calendar date.
     *
     * @return The date object.
     */
    public static final Date getLastWorkingDate() {
        return LAST_WORKING_DAY;
    }

    /**
     * Indicates whether or not this is a time-limited trial version.
     *
     * @return True, if <i>EnviView</i> was realized as a time-limited trial version.
     */
    public static final boolean isTimeLimited() {
        return TIME_LIMITED;
    }

    /**
     * Get retirement calendar date.
     *
     * @return The date object.
     */
    public static final Date getRetirementDate() {
        return RETIREMENT_DAY;
    }

    /**
     * Get if current calender date is after retirement date.
     *
     * @return True, if current calender date is after retirement date.
     */
    public static final boolean shouldRetire() {
        // Compares against the system clock on every call.
        return RETIREMENT_DAY.before(new Date());
    }

    /**
     * Get release calendar date.
     *
     * @return The date object.
     */
    public static final Date getReleasedDate() {
        return RELEASED_DAY;
    }

    /**
     * Always returns null, unlike the other two date string getters.
     */
    public static final String getLastWorkingDateString() {
        return null;
    }

    public static final String getRetirementDateString() {
        // The output follows the default locale's medium date style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(RETIREMENT_DAY);
    }

    public static final String getReleasedDateString() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(RELEASED_DAY);
    }
}
