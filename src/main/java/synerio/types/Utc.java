/*
 * Holds a UTC instant as a double count of days, with the time of day as the fraction; day 0 is
 * 01-JAN-2000, as the calendar formulas show. getTransportValue splits that double into {day,
 * second of day, microsecond}, and setValue(int,int,int) rebuilds it; calendar output, text output
 * and arithmetic all pass through this split. Both directions clamp the day into
 * MIN_JDAY..MAX_JDAY, and getTransportValue writes the clamped day back into the field.
 * setValue(String) reads a fixed-column text layout, and validateAsUtc turns looser input into
 * that exact layout before parsing it.
 */
package synerio.types;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import sama.dataset.types.AsciiNumber;
import sama.lang.DoubleValue;
import sama.lang.StringValue;

public
class Utc implements DoubleValue.ToString, StringValue.Mutable
{
	protected double mjd2000;

	/**
	 * Maps upper-case month abbreviations to 0-based indexes, the same numbering Calendar.MONTH
	 * uses, so setValue(String) can pass the value straight to setCalendarDate.
	 */
	private static Hashtable months;

	private static String [] monthNames = {
		"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
		"JUL", "AUG", "SEP", "OCT", "NOV", "DEC" 
	};

	public static final int UPPER_MARGIN = (365 * 10);

	/**
	 * Lower clamp for the day count; setCalendarDate(1950, 0, 1, ...) gives L = 49 and -36495 +
	 * 17897 + 336 = -18262.
	 */
	public static final int MIN_JDAY = - 18262;	// 01-JAN-1950
	public static final int MAX_JDAY = 40174;

	private final static boolean DEBUG = false;

	static {
		months = new Hashtable(12, 1.f);
		for (int i = 0; i < 12; ++i) {
			months.put(monthNames[i], new Integer(i));
		}
	}

	private static SimpleTimeZone UtcZone;

	static {
		UtcZone = new SimpleTimeZone(0, "UTC");
	}

	public
	Utc(double mjd2000)
	{
		setValue(mjd2000);
	}

	public
	Utc(Utc t)
	{
		setValue(t.mjd2000);
	}

	public
	Utc()
	{
		setValue(0.0);
	}

	/**
	 * The text must follow the fixed columns read by setValue(String); looser input should go
	 * through validateAsUtc first.
	 */
	public
	Utc(String s)
	{
		setValue(s);
	}

	/**
	 * Each argument is clamped, or reset to zero if out of range, by setValue before it is stored.
	 */
	public
	Utc(int mjDay, int seconds, int microSeconds)
	{
		setValue(mjDay, seconds, microSeconds);
	}

	public
	Utc(byte [] data, int offset, int length)
	{
		setValueFromBytes(data, offset, length);
	}

	public double getValue()
	{
		return (mjd2000);
	}

	public double doubleValue()
	{
		return (mjd2000);
	}

	public static String
	doubleToString(double value)
	{
		// Puts the date and the time on separate lines; stringToDouble turns the newline back into
		// a space so the fixed columns parse again.
		return new Utc(value).toString().replace(' ', '\n');
	}

	public static Double
	stringToDouble(String s)
	{
		return new Double(new Utc(s.replace('\n', ' ')).doubleValue());
	}

	public void
	setValue(double mjd2000)
	{
		this.mjd2000 = mjd2000;
	}

	public void
	setValue(Utc t)
	{
		mjd2000 = t.mjd2000;
	}

	public String
	toString()
	{
		return (getExternalValue());
	}

	public String
	stringValue()
	{
		return (getExternalValue());
	}

	public int
	getCalendarDate(Calendar result)
	{
		result.setTimeZone(UtcZone);

		// Calling this clamps mjd2000 into the supported range as a side effect.
		int [] mjdt = getTransportValue();
		int MJday = mjdt [0];

		// Integer day-to-date conversion. For day 0: L = 145864000 / 1461001 = 99, N = 337, M =
		// 11, jj = 1, which gives year 2000, month 11 + 1 - 12 = 0 and day 337 - 336 = 1.
		int L = (4000 * (MJday + 36466)) / 1461001;
		int N = MJday - (1461 * L / 4) + 36496;
		int M = (80 * N) / 2447;
		int jj = M / 11;
		int sec = mjdt [1] % 60;
		int min = (mjdt [1] / 60) % 60;
		int hour = mjdt [1] / 3600;

		// The month is 0-based, as Calendar expects. Only whole seconds are set on the calendar,
		// so the microseconds are returned to the caller separately.
		result.set(1900 + L + jj, M + 1 - 12 * jj, N - (M * 2447 / 80), hour, min, sec);

		return (mjdt [2]);
	}

	public void
	setCalendarDate(Calendar dt, int microSeconds)
	{
		// Calendar.MONTH is already 0-based, which matches the month argument of the overload
		// below.
		setCalendarDate(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DATE),
						dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), dt.get(Calendar.SECOND),
						microSeconds);
	}

	public void
	setCalendarDate(int year, int month, int day,
					int hour, int minute, int second, int microSeconds)
	{
		// The month arrives 0-based and is made 1-based here. jj is 1 for January and February, so
		// those months count as months 13 and 14 of the year before.
		month++;
		int jj = (14 - month) / 12;
		// The year/1900 and 2000/(year+1951) terms let two-digit years work: 0..49 act as
		// 2000..2049 and 50..99 act as 1950..1999. For 2000, 2000 - 1 - 1900 = 99, the same L that
		// year 0 gives.
		int L = (year - jj - 1900 * (year / 1900) + 100 * (2000 / (year + 1951)));
		int MJday = (day - 36496 + 1461 * L / 4 + (367 * (month - 2 + jj * 12) / 12));

		// The tiny 5E-14 bias nudges the stored double up. A value built from whole seconds then
		// splits back into those seconds rather than landing just below them.
		mjd2000 = MJday + (((hour * 60) + minute) * 60 + second + (microSeconds * 1E-6)) / 86400.0 + 5E-14;
	}

	public String
	getExternalValue()
	{
		// The output is 27 characters, such as "01-JAN-2000 00:00:00.000000". setValue(String)
		// reads these same columns.
		StringBuffer s = new StringBuffer(27);

		Calendar dt = Calendar.getInstance();
		int microSeconds = getCalendarDate(dt);

		s.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DATE), 10, 2 ));
		s.append('-');
		s.append(monthNames[dt.get(Calendar.MONTH)]);
		s.append('-');
		s.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR), 10, 4 ));
		s.append(' ');
		s.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY), 10, 2));
		s.append(':');
		s.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE), 10, 2));
		s.append(':');
		s.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND), 10, 2));
		s.append('.');
		s.append(AsciiNumber.toUnsignedString(microSeconds, 10, 6));

		return (s.toString());
	}

	public void
	setValue(String s)
	{
		int microSeconds = 0;
		try {
			// Everything after the dot in column 20 is read as an integer count of microseconds,
			// so the fraction must be six digits: ".5" would be read as 5 microseconds. A fraction
			// that does not parse counts as zero.
			microSeconds = Integer.parseInt(s.substring(21));
		} catch (NumberFormatException e) {}

		try {
			// Fixed columns are used: day 0-2, month 3-6, year 7-11, hour 12-14, minute 15-17,
			// second 18-20.
			Integer month = (Integer) months.get(s.substring(3, 6).toUpperCase());
			if (month == null) {
				throw(new IllegalArgumentException
					  (new StringBuffer()
					   .append("Invalid UTC : '")
					   .append(s)
					   .append("'")
					   .toString()
						  ));
			}
			setCalendarDate(Integer.parseInt(s.substring(7, 11)),
							month.intValue(),
							Integer.parseInt(s.substring(0, 2)),
							Integer.parseInt(s.substring(12, 14)),
							Integer.parseInt(s.substring(15, 17)),
							Integer.parseInt(s.substring(18, 20)),
							microSeconds);
		} catch (NumberFormatException e) {
			// A bad numeric field is rethrown with the whole input in the message. An unknown
			// month raises IllegalArgumentException instead.
			throw new NumberFormatException(new StringBuffer()
											.append("Invalid UTC : '")
											.append(s)
											.append("'")
											.toString());
		}
	}

	public int []
	getTransportValue()
	{
		// limit time to the supported day range
		if (mjd2000 < MIN_JDAY) {
			mjd2000 = MIN_JDAY;
		}
		if (mjd2000 > MAX_JDAY) {
			mjd2000 = MAX_JDAY;
		}
		
		// convert in three integer components:
		int mjDay = (int)mjd2000;
		int seconds = (int)((mjd2000 - mjDay) * 86400.0);		// strip day off the decimal to give number of seconds (to give 0 -> 86399)
		// Rounding can reach 1000000. The first loop then carries one second, and that can carry
		// into a new day.
		int microSeconds = (int) Math.round((((mjd2000 - mjDay) * 86400.0) - seconds) * 1.0E6);
		while (microSeconds >= 1000000) {
			microSeconds -= 1000000;
			seconds ++;
		}
		while (microSeconds < 0) {
			microSeconds += 1000000;
			seconds --;
		}
		while (seconds >= 86400) {
			seconds -= 86400;
			mjDay ++;
		}
		while (seconds < 0) {
			seconds += 86400;
			mjDay--;
		}
		int [] result = { mjDay, seconds, microSeconds };

		return (result);
	}

	public void
	setValue(int mjDay, int seconds, int microSeconds)
	{
		// restrict to the supported range; out-of-range seconds and microseconds become 0
		if (mjDay < MIN_JDAY) {
			mjDay = MIN_JDAY;
		}
		if (mjDay > MAX_JDAY) {
			mjDay = MAX_JDAY;
		}
		if (seconds < 0 || seconds >= 86400) {
			seconds = 0;
		}
		if (microSeconds < 0 || microSeconds > 999999) {
			microSeconds = 0;
		}
		// Microseconds are divided by 86400.0E6, which is the number of microseconds in a day.
		mjd2000 = mjDay + seconds / 86400.0 + microSeconds / 86400.0E6 + 5E-14;
	}
	
	public void add(Utc t)
    {
        // The other time is taken as an offset in the same {day, second, microsecond} form.
        // Reading its transport value also clamps that other object.
        add(t.getTransportValue());
    }
	
	public void subtract(Utc t)
	{
	    subtract(t.getTransportValue());
	}
	
	public void add(int[] addt)
	{
	    int [] mjdt = getTransportValue();
	    // The sum is normalised and clamped on the array before the double is rebuilt from it.
	    add(mjdt, addt);
		setValue(mjdt [0], mjdt [1], mjdt [2]);
	}
	
	public void subtract(int[] subt)
	{
	    int [] mjdt = getTransportValue();
	    subtract(mjdt, subt);
		setValue(mjdt [0], mjdt [1], mjdt [2]);
	}
	
	/**
     * Not supported for this class; always throws.
     * @param data   a byte array.
     * @param offset the offset in the array.
     * @param length the length in the array.
     */
	public void
	setValueFromBytes(byte [] data, int offset, int length)
	{
		throw(new RuntimeException
			   ("Unsupported Operation. Can not create a Utc from an array of bytes. Use UtcExternal or UtcTransport."));
	}

	public static int[]
	getSum(int[] mjdt, int[] addt)
	{
		// The input is copied, so mjdt is left unchanged and only the returned array holds the
		// sum.
		int [] result = new int [3];
		result [0] = mjdt [0];
		result [1] = mjdt [1];
		result [2] = mjdt [2];

		add(result, addt);

		return (result);
	}

	public static int[]
	getDifference(int[] mjdt, int[] subt)
	{
		int [] result = new int [3];
		result [0] = mjdt [0];
		result [1] = mjdt [1];
		result [2] = mjdt [2];

		subtract(result, subt);

		return (result);
	}

	public static void
	add(int[] mjdt, int[] addt)
	{
		// Fields are added one by one, then carried from microseconds to seconds to days. For
		// example, {0, 86399, 999999} + {0, 0, 1} gives {1, 0, 0}.
		mjdt [0] += addt [0];
		mjdt [1] += addt [1];
		mjdt [2] += addt [2];
		while (mjdt [2] >= 1000000) {
			mjdt [2] -= 1000000;
			mjdt [1]++;
		}
		while (mjdt [2] < 0) {
			mjdt [2] += 1000000;
			mjdt [1]--;
		}
		while (mjdt [1] >= 86400) {
			mjdt [1] -= 86400;
			mjdt [0]++;
		}
		while (mjdt [1] < 0) {
			mjdt [1] += 86400;
			mjdt [0]--;
		}
		// limit time to the supported day range
		if (mjdt[0] < MIN_JDAY) {
			mjdt[0] = MIN_JDAY;
		}
		if (mjdt[0] > MAX_JDAY) {
			mjdt[0] = MAX_JDAY;
		}
		if (mjdt [1] < 0 || mjdt [1] >= 86400) {
			mjdt [1] = 0;
		}
		if (mjdt [2] < 0 || mjdt [2] > 999999) {
			mjdt [2] = 0;
		}
	}

	public static void
	subtract(int[] mjdt, int[] subt)
	{
		// Subtraction negates all three fields and reuses the carry and borrow logic in add.
		int [] addt = {
			-subt [0], -subt [1], -subt [2]
		};
		add(mjdt, addt);
	}
	
    public static Utc validateAsUtc(String UtcAsString)
    {
        // valid format: dd-MMM-yyyy hh:mm:ss(.ss)

        String egDate = "Correct format : dd-MMM-yyyy hh:mm:ss(.ss) or dd-MMM-yyyy hh:mm";
        
        char colon = ':';
        char dash = '-';
        
        // Splits on whitespace, so the date and the time must be exactly two tokens.
        StringTokenizer components = new StringTokenizer(UtcAsString);
        
        if (components.countTokens() != 2) {
        	throw new IllegalArgumentException("Invalid UTC time - date and time needed. \r\n"+ UtcAsString+"\r\n"+egDate);
        }

        String date = components.nextToken();
        if (date.length()!=11) {
        	throw new IllegalArgumentException("Invalid short date in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        String time = components.nextToken();
        if (time.length()<5) {
        	throw new IllegalArgumentException("Invalid short time in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // date = dd-MMM-yyyy
        // day
        String day = date.substring(0, 2);
        int iDay = 0;
        // The catch also wraps the IllegalArgumentException thrown inside the block, so every day
        // failure reports the same message.
        try {
	        iDay = Integer.parseInt(day);
	        if (iDay < 1) {
	        	throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        }
        } catch (Throwable e) {
        	throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        if (date.charAt(2) != dash) {
        	throw new IllegalArgumentException("Invalid delimiter in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // month
        String [] monthNames = { 
				"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
				"JUL", "AUG", "SEP", "OCT", "NOV", "DEC" 
			};
        // This is compared against the local month list and its index is not used;
        // setValue(String) looks the month up again in the months table.
        String month = date.substring(3, 6).toUpperCase().trim();
        boolean monthMatch = false;
        for (int i = 0; i < 12; i++) {
        		if (month.equals(monthNames[i])) {
        			monthMatch=true;
        			break;
        		}
        	}
        if (!monthMatch) {
        		throw new IllegalArgumentException("Invalid month in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        if (date.charAt(6) != dash) {
        	throw new IllegalArgumentException("Invalid delimiter in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // year
        String year = date.substring(7);
        int iYear;
        try {
	        iYear = Integer.parseInt(year);
	        if (iYear < 0) {
	        	throw new IllegalArgumentException("Invalid year in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        }        	
        } catch (Throwable e) {
        	throw new IllegalArgumentException("Invalid year in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // check possible days of month
        if (month.equals("JAN") || month.equals("MAR") || month.equals("MAY") || month.equals("JUL") || month.equals("AUG") || month.equals("OCT") || month.equals("DEC")) {
        		if (iDay > 31) {
            		throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);	
        		}
        } else if (month.equals("APR") || month.equals("JUN") || month.equals("SEP") || month.equals("NOV")) {
        		if (iDay > 30) {
        			throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);	
        		}
        } else {
        		GregorianCalendar cal = new GregorianCalendar();
        		if (cal.isLeapYear(iYear)) {
        			if (iDay > 29) {
                		throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);	
                    }
        		} else {
        			if (iDay > 28) {
                		throw new IllegalArgumentException("Invalid day in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);	
                    }
        		}
        }
        // time = hh:mm:ss(.ss)
        // hour
        String hour = time.substring(0, 2);
        try {
	        int iHour = Integer.parseInt(hour);
	        // An hour of 24 passes this check.
	        if (iHour < 0 || iHour>24) {
	        	throw new IllegalArgumentException("Invalid hour in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        }
        } catch (Throwable e) {
        	throw new IllegalArgumentException("Invalid hour in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        if (time.charAt(2) != colon) {
        	throw new IllegalArgumentException("Invalid delimiter in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // minute
        String minute = time.substring(3, 5);
        try {
	        int iMinute = Integer.parseInt(minute);
	        if (iMinute < 0 || iMinute > 59) {
	        	throw new IllegalArgumentException("Invalid minute in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        }
        } catch (Throwable e) {
        	throw new IllegalArgumentException("Invalid minute in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
        }
        // seconds - optional
        
        StringBuffer dateAndTime = new StringBuffer("");
        dateAndTime.append(day).append(dash).append(month).append(dash).append(year);
        dateAndTime.append(" ").append(hour).append(colon).append(minute).append(colon);
        StringBuffer newSeconds = new StringBuffer("");
        if (time.length() > 5) {
        	if (time.charAt(5) != colon) {
	        	throw new IllegalArgumentException("Invalid delimiter in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        }
	        String seconds = time.substring(6);
	        newSeconds.append(seconds);
	        if (seconds.length() == 1) {
	        		// A single seconds digit gets a leading zero, so "5" becomes "05".
	        		newSeconds.insert(newSeconds.length()-1, "0");
	        }
	        if (seconds.indexOf(".")==-1) {
	        		try {
	        			Integer.parseInt(seconds);
	        		} catch (Throwable e) {
	        			throw new IllegalArgumentException("Invalid seconds in Utc time.  \r\n"+ UtcAsString+"\r\n"+egDate);
	        		}
	        		// Whole seconds get ".0", which parses to zero microseconds.
	        		newSeconds = newSeconds.append(".0");
	        } else {
	        		// The fraction is written as six digits, so setValue(String) reads it as microseconds.
	        		int fraction = seconds.length() - seconds.indexOf(".") - 1;
	        		if (fraction > 6) {
	        			// The fraction is cut or padded to six digits. For example, "30.5" becomes
	        			// "30.500000" and "30.1234567" becomes "30.123456".
	        			newSeconds.setLength(newSeconds.length() - fraction + 6);
	        		}
	        		while (fraction++ < 6) {
	        			newSeconds.append('0');
	        		}
	        }
        } else {
        		// When seconds are left out, zero seconds and zero microseconds are used.
        		newSeconds.append("00.0");
        }
        dateAndTime.append(newSeconds);
        // The Utc constructor parses the rebuilt text and can still throw on input that passed the
        // checks above.
        return new Utc (dateAndTime.toString());
    }
}
