/*
 * Maps Date keys to normalized 0-1 positions inside a visible window of a full time span, and
 * builds nested calendar tick scales for that window. The shared AxisMapperRange holds the window
 * as fractions of startTime..endTime. RangeListener turns range changes into visibleStart and
 * visibleEnd, while setVisibleRange turns dates into fractions. getScale lazily creates the top
 * DateScale from startingUnits; each scale computes its marks once, in its constructor, from the
 * shared calendar and the current window, and getSubScale chains finer scales down to finestUnits.
 * Changing the window or the units clears the cached scale, so the next getScale rebuilds it.
 */
package lt.selmera.chart.mapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisMapperRangeListener;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ScrollableAxisMapper;
import lt.selmera.chart.SimpleAxisMapperRange;
import lt.selmera.util.ObjectArray;

public class DateAxisMapper extends AbstractAxisMapper 
implements ScrollableAxisMapper {
    
    /**
     * Registered on the range by the constructor, so range changes flow back into the visible
     * bounds and on to mapping listeners.
     */
    private final AxisMapperRangeListener rangeListener = 
        new RangeListener();
    
    private AxisMapperRange range;
    
    /**
     * Date range start
     */
    private long startTime;
    
    /**
     * Date range end
     */
    private long endTime;
    
    /**
     * Visible date range start
     */
    private long visibleStart;
    
    /**
     * Visible date range end
     */
    private long visibleEnd;
    
    /**
     * Maximum date scale units
     */
    private int startingUnits = Calendar.YEAR;
    
    /**
     * Minimum date scale units
     */
    private int finestUnits = Calendar.DATE;
    
    /**
     * The class used to calculates marks
     */
    private Calendar calendar;

    /**
     * General purpose format
     */
    private DateFormat format;
    
    /**
     * Format for seconds
     */
    private DateFormat secondsFormat;
    
    /**
     * Format for minutes
     */
    private DateFormat minutesFormat;
    
    /**
     * Format for hours
     */
    private DateFormat hoursFormat;
    
    /**
     * Format for days
     */
    private DateFormat daysFormat;
    
    /**
     * Format for months
     */
    private DateFormat monthsFormat;
    
    /**
     * Format for years
     */
    private DateFormat yearsFormat;
    
    /**
     * Cached top scale. Null means getScale rebuilds it; recalculateRange, setVisibleRange and the
     * two unit setters reset it.
     */
    private AxisScale scale;

    /**
     * Static counter tested throughout this class, and ColorMapper increments it; the comments
     * below describe the paths taken when it is zero.
     */
    public static int flag;

    public DateAxisMapper(Date begin, Date end) {
        this(begin, end, new SimpleAxisMapperRange());
    }
    
    public DateAxisMapper(Date begin, Date end, AxisMapperRange range) {
        // The range must be stored before recalculateRange runs, since that method reads its
        // minimum and maximum.
        this.range = range;
        this.range.addListener(rangeListener);
        // One calendar is shared by all scales: scale constructors and the week and hour labels
        // call setTime on it, so its time changes as a side effect.
        calendar = Calendar.getInstance();
        
        format = DateFormat.getInstance();
        
        startTime = begin.getTime();
        endTime = end.getTime();
        
        recalculateRange();

        // Only default format is valid
        daysFormat = monthsFormat = yearsFormat = null;
    }
    
    /**
     * Sets the calendar used for date calculations
     */
    public void setCalendar(Calendar calendar) {
        // The new calendar is used by scales built afterwards and by every later week and hour
        // label.
        this.calendar = calendar;
    }
    
    /**
     * Sets the format used for date formating. Note that this format
     * is applicable only for the scale of the specified units.
     * If you are also using smaller scales, you must set smaller 
     * scales' format explicity.
     */
    public void setDateFormat(DateFormat format, int scale) {
        // With flag zero, only the format for the given unit is stored; otherwise every case falls
        // through to the coarser units and then to the exception. Units outside these six, such as
        // WEEK_OF_MONTH, throw. The cached scale is not cleared, so a new format reaches only
        // scales built later.
        switch (scale) {
            case Calendar.SECOND:
                secondsFormat = format;
                if (flag == 0) break;
            case Calendar.MINUTE:
                minutesFormat = format;
                if (flag == 0) break;
            case Calendar.HOUR_OF_DAY:
                hoursFormat = format;
                if (flag == 0) break;
            case Calendar.DATE:
                daysFormat = format;
                if (flag == 0) break;
            case Calendar.MONTH:
                monthsFormat = format;
                if (flag == 0) break;
            case Calendar.YEAR:
                yearsFormat = format;
                if (flag == 0) break;
            default:
                throw new IllegalArgumentException("Illegal date scale units");
        }
    }
    
    /**
     * Gets the calendar used for date caculations
     */
    public Calendar getCalendar() {
        return calendar;
    }
    
    /**
     * Returns the general purpose date format used for key formatting
     */
    public DateFormat getDateFormat() {
        return format;
    }

    /**
     * Returns the range used for positioning
     */
    public AxisMapperRange getViewRange() {
        return range;
    }
    
    /**
     * Sets minimum and maximum dates of displayed range.
     */
    public void setDateRange(Date start, Date end) {
        // The visible window is then reset to the whole span, so the range becomes 0 to 1.
        startTime = start.getTime();
        endTime = end.getTime();
        
        setVisibleRange(start, end);
    }
    
    /**
     * Recalculates the visible range
     *
     */
    private void recalculateRange() {
        // Example: startTime 1000, endTime 5000 and range 0.25 to 0.5 give visibleStart 2000 and
        // visibleEnd 3000.
        long delta = endTime - startTime;
        
        visibleStart = (long)(delta * range.getMinimum()) + startTime;
        visibleEnd = (long)(delta * range.getMaximum()) + startTime;
        
        scale = null;
    }
    
    /**
     * Sets the currently visible part of the range
     */
    public void setVisibleRange(Date visibleStart, Date visibleEnd) {
        this.visibleStart = visibleStart.getTime();
        this.visibleEnd = visibleEnd.getTime();
        
        // Converts the dates back into fractions of the full span: with a span of 1000 to 5000, a
        // visible window of 2000 to 3000 becomes 0.25 to 0.5. A span where start equals end
        // divides by zero and gives infinite or NaN fractions.
        long delta = endTime - startTime;
        
        double startVal = (visibleStart.getTime() - startTime)/(double)delta;
        double endVal = (visibleEnd.getTime() - startTime)/(double)delta;
        
        range.setRange(startVal, endVal);
        scale = null;
    }
    
    /**
     * Sets the maximum precision of the date scale
     */
    public void setFinestScaleUnits(int scale) {
        // Accepts the seven listed units. With flag zero it stores the unit and clears the cached
        // scale; otherwise it stores the unit and still throws. Other values throw without any
        // change.
        switch (scale) {
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DATE:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
            case Calendar.SECOND:
                finestUnits = scale;
                if (flag == 0) {
                    this.scale = null;
                    break;
                }
            default:
                throw new IllegalArgumentException("Illegal date scale units");
        }
    }
    
    /**
     * Sets the units of the topmost date scale
     */
    public void setStartingScaleUnits(int scale) {
        // Same rules as setFinestScaleUnits, applied to the unit that getScale uses to pick the
        // top scale.
        switch (scale) {
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DATE:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
            case Calendar.SECOND:
                startingUnits = scale;
                if (flag == 0) {
                    this.scale = null;
                    break;
                }
            default:
                throw new IllegalArgumentException("Illegal date scale units");
        }
    }
    
    /**
     * Returns the maximum precision of the date scale
     */
    public int getFinestScaleUnits() {
        return finestUnits;
    }
    
    /**
     * Returns the units of the topmost date scale
     */
    public int getStartingScaleUnits() {
        return startingUnits;
    }
    
    /**
     * Returns normalized scale value from range's value
     */
    public double map(Object obj) {
        // Gives the position within the visible window: with a window of 2000 to 3000 ms, a date
        // at 2500 maps to 0.5. Dates outside the window give values below 0 or above 1. The key
        // must be a Date.
        long value = ((Date)obj).getTime();
        
        long delta = visibleEnd - visibleStart;
        
        return (value - visibleStart)/(double)delta;
    }
    
    /**
     * Returns range's value from normalized scale's 
     * value
     */
    public Object mapBack(double input) {
        // Inverse of map, truncated to whole milliseconds: 0.25 on a 2000 to 3000 window gives
        // 2250.
        long value = visibleStart + (long)((visibleEnd - visibleStart) * input);
        
        return new Date(value);
    }
    
    /**
     * Returns the scale used to scalate this axis mapper
     */
    public AxisScale getScale() {
        // With flag zero, the case for startingUnits builds its scale and stops; otherwise the
        // cases fall through and YearsScale ends up cached. A unit that is not listed leaves the
        // scale null. A rebuilt scale computes its marks for the current window.
        if (scale == null) {
            switch (startingUnits) {
                case Calendar.SECOND:
                    scale = new SecondsScale();
                    if (flag == 0) break;
                case Calendar.MINUTE:
                    scale = new MinutesScale();
                    if (flag == 0) break;
                case Calendar.HOUR_OF_DAY:
                    scale = new HoursScale();
                    if (flag == 0) break;
                case Calendar.DATE:
                    scale = new DaysScale();
                    if (flag == 0) break;
                case Calendar.WEEK_OF_MONTH:
                    scale = new WeeksScale();
                    if (flag == 0) break;
                case Calendar.MONTH:
                    scale = new MonthsScale();
                    if (flag == 0) break;
                case Calendar.YEAR:
                    scale = new YearsScale();
                    break;
            }
        }
        
        return scale;
    }
    
    /**
     * Formats key objects
     */
    public String formatKey(Object key) {
        // Uses the general format from DateFormat.getInstance, not the per-unit scale formats.
        return format.format((Date)key);
    }
    
    /**
     * Binary search for the index of the first mark not earlier
     * than the specified time
     */
    private static int findMarkIndex(Date[] marks, long time) {
        // Expects marks in ascending order, as DateScale builds them. With flag zero this is a
        // lower-bound search. For marks 10, 20, 30 and time 25, the midpoint 20 is earlier, so low
        // becomes 2 and 2 is returned. Time 35 also returns 2, the last index, even though that
        // mark is earlier. An empty array returns 0.
        int low = 0;
        int high = marks.length - 1;
        boolean checkBounds = flag == 0;

        while (true) {
            int midpoint;
            if (checkBounds && low >= high) {
                if (flag == 0) {
                    return low;
                }
                midpoint = low;
            } else {
                midpoint = (low + high) / 2;
            }

            long midval = marks[midpoint].getTime();

            if (time > midval) {
                low = midpoint + 1;
                if (flag == 0) {
                    checkBounds = true;
                    continue;
                }
            }
            high = midpoint;
            checkBounds = true;
        }
    }
    
    /**
     * Listener recalculating the visible range and informing
     * the observers on range change
     */
    class RangeListener implements AxisMapperRangeListener {
        /**
         * Informs the observers about constant value change
         * @param source the value which state was changed
         */
        public void rangeAdjusting(
                                    AxisMapperRange source) {
            // Only notifies listeners; visibleStart and visibleEnd are not recomputed here.
            fireMappingChanged();
        }
            
        /**
         * Informs the observers about range shift
         * @param source the value which state was changed
         */
        public void rangeShifted(AxisMapperRange source) {
            rangeChanged(source);
        }
            
        /**
         * Informs the observers about range change
         * @param source the value which state was changed
         */
        public void rangeChanged(AxisMapperRange source) {
            // Bounds are recomputed on every change, but listeners are notified only once
            // adjusting has stopped.
            recalculateRange();
            
            if (!source.isAdjusting()) {
                fireMappingChanged();
            }
        }
    }

    
    /**
     * Abstract scale for date sub-units. Subclasses implements
     * scale for concrete temporar unit such as years, months and days.
     * It creates a bunch of dates containing number of units between
     * the minimum and maximum date and scale's start offset.
     */
    abstract class DateScale implements AxisScale {
        
        /**
         * Package-private, so subclasses that assign it directly leave customFormat false, while
         * setFormat can set it.
         */
        DateFormat format;
        
        /**
         * Dates in ascending order inside the visible window, fixed when the scale is constructed.
         */
        protected final Date[] marks;

        /**
         * Has this object custom-set format
         */
        protected boolean customFormat = false;

        /**
         * Once customFormat is true, the locale-taking getLabelAt overloads keep this format
         * instead of building a new one.
         */
        protected void setFormat(DateFormat format) {
            this.format = format;

            customFormat = (format != null && flag == 0) ? true : false;
        }
        
        /**
         * Creates dates scale
         */
        DateScale(int divisionType, int divisionQuantity) {
            // Setting calendar
            calendar.setTime(new Date(visibleStart));
            // The shared calendar has just been moved to the visible start; the marks are built on
            // a cleared copy of it.
            Calendar calendarCopy = (Calendar)calendar.clone();
            calendarCopy.clear();
            
            // Base values for every field. The fall-through switch below overwrites divisionType
            // and each coarser field with the visible start's value, so finer fields keep their
            // base. For MONTH, month and year are copied and the copy lands on day 1 at 00:00:00.
            calendarCopy.set(Calendar.SECOND, 0);
            calendarCopy.set(Calendar.MINUTE, 0);
            calendarCopy.set(Calendar.HOUR_OF_DAY, 0);
            calendarCopy.set(Calendar.DATE, 1);
            calendarCopy.set(Calendar.MONTH, Calendar.JANUARY);
            calendarCopy.set(Calendar.YEAR, 2000);
            
            switch (divisionType) {
                case Calendar.SECOND:
                    calendarCopy.set(Calendar.SECOND, 
                        calendar.get(Calendar.SECOND));
                case Calendar.MINUTE:
                    calendarCopy.set(Calendar.MINUTE, 
                        calendar.get(Calendar.MINUTE));
                case Calendar.HOUR_OF_DAY:
                    calendarCopy.set(Calendar.HOUR_OF_DAY, 
                        calendar.get(Calendar.HOUR_OF_DAY));
                case Calendar.DATE:
                    calendarCopy.set(Calendar.DATE, 
                        calendar.get(Calendar.DATE));
                case Calendar.MONTH:
                    calendarCopy.set(Calendar.MONTH, 
                        calendar.get(Calendar.MONTH));
                case Calendar.YEAR:
                    calendarCopy.set(Calendar.YEAR, 
                        calendar.get(Calendar.YEAR));
            }
            
            // Aligns down to a multiple of divisionQuantity: for Minutes10Scale, a start minute of
            // 37 gives delta 7 and a first candidate at minute 30. With a quantity of 1, delta is
            // 0.
            int delta = calendarCopy.get(divisionType) % divisionQuantity;
            calendarCopy.add(divisionType, -delta);
            
            ObjectArray buf = new ObjectArray();
            
            // Each step takes the current date and advances the copy before testing. Candidates
            // before visibleStart are skipped, and the loop ends at the first one after
            // visibleEnd; dates equal to either bound are kept. For a window of 10:37 to 11:05
            // with ten-minute marks, 10:30 is skipped, 10:40, 10:50 and 11:00 are kept, and 11:10
            // stops the loop.
            while (true) {
                Date date = calendarCopy.getTime();
                calendarCopy.add(divisionType, divisionQuantity);
                long ms = date.getTime();
                
                if (ms < visibleStart) {
                    continue;
                }
                
                if (ms > visibleEnd) {
                    break;
                }
                
                buf.addElement(date);

                if (flag != 0) {
                    AbstractChartObject.flag++;
                    break;
                }
            }
            
            marks = (Date[])buf.toArray(new Date[buf.size()]);
        }

        /**
         * Formats the date using the internal format
         */
        protected String formatDate(Date date) {
            return format.format(date);
        }

        /**
         * Returns the date mark at specified position
         */
        public String getLabelAt(int index) {
            return formatDate(marks[index]);
        }
        
        /**
         * Returns normalized position of specified mark 
         */
        public double mapMark(int index) {
            // An empty scale returns 0.0 for any index.
            if (marks.length == 0) {
                return 0.0;
            }
            
            return (marks[index].getTime() - visibleStart) / 
                (double)(visibleEnd - visibleStart);
        }
            
        /**
         * Returns the index of the mark that is located closest to
         * specified normalized position
         */
        public int findNearestMark(double position) {
            // Converts the position to a time and finds the first mark not earlier than it, then
            // steps back one if the previous mark is strictly closer, so ties go to the later
            // mark. For marks at 10, 20 and 30 ms and a time of 14, the search gives 1; lower is 4
            // and upper is 6, so 0 is returned. Past the last mark, upper is negative and the last
            // index stays. With no marks, 0 is returned.
            long delta = visibleEnd - visibleStart;

            long time = visibleStart + (long)(position * delta);

            int index = findMarkIndex(marks, time);

            if (index > 0) {
                long lower = time - marks[index - 1].getTime();
                long upper = marks[index].getTime() - time;

                if (lower < upper) {
                    --index;
                }
            }
            
            return index;
        }

        /**
         * Returns the number of marks on this scale
         */
        public int getMarkCount() {
            return marks.length;
        }

        /**
         * Returns the sub-scale of this scale or null if
         * there are no sub-scales for this scale
         */
        public AxisScale getSubScale() {
            // Default for scales with no finer level; SecondsScale keeps it.
            return null;
        }

        public abstract String getLabelAt(int index, Locale locale);
    }
    
    
    /**
     * Marks January 1 of each year in the window, labelled with four-digit years.
     */
    class YearsScale extends DateScale {
        AxisScale subScale;
        
        YearsScale() {
            super(Calendar.YEAR, 1);
            // With flag zero, a set yearsFormat is used and marked custom; otherwise the "yyyy"
            // default is assigned directly and customFormat stays false.
            if (yearsFormat != null) {
                setFormat(yearsFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("yyyy");
        }
        
        /**
         * Without a custom format, each call builds a "yyyy" format for the given locale and
         * stores it through setFormat. That sets customFormat when flag is zero, so later calls
         * keep the first locale's format.
         */
        public String getLabelAt(int index, Locale locale) {
            if (customFormat && format != null) {
                return getLabelAt(index);
            }

            setFormat(new SimpleDateFormat("yyyy", locale));

            return getLabelAt(index);
        }
            
        /**
         * Built on the first call and cached, with marks for the window at that moment; null when
         * finestUnits is YEAR.
         */
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.YEAR) {
                subScale = new MonthsScale();
            }
            
            return subScale;
        }
    }

    
    /**
     * Marks the first day of each month, labelled with abbreviated month names.
     */
    class MonthsScale extends DateScale {
        AxisScale subScale;
        
        MonthsScale() {
            super(Calendar.MONTH, 1);
            if (monthsFormat != null) {
                setFormat(monthsFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("MMM");
        }
        
        /**
         * Same locale rule as YearsScale.getLabelAt, with the "MMM" pattern.
         */
        public String getLabelAt(int index, Locale locale) {
            if (customFormat && format != null) {
                return getLabelAt(index);
            }

            setFormat(new SimpleDateFormat("MMM", locale));

            return getLabelAt(index);
        }
            
        /**
         * A finestUnits of MONTH gives no sub-scale and WEEK_OF_MONTH gives WeeksScale. With flag
         * zero, any other unit gives DaysScale; with a nonzero flag, that DaysScale is replaced by
         * WeeksScale.
         */
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.MONTH) {
                if (finestUnits != Calendar.WEEK_OF_MONTH) {
                    subScale = new DaysScale();
                    if (flag == 0) {
                        return subScale;
                    }
                }
                subScale = new WeeksScale();
            }
            
            return subScale;
        }
        
    }
    
    
    /**
     * Labels are week-of-month numbers read from the shared calendar; no format is set and the
     * locale is ignored.
     */
    class WeeksScale extends DateScale {
        AxisScale subScale;
        
        WeeksScale() {
            super(Calendar.WEEK_OF_MONTH, 1);
        }

        /**
         * Calls setTime on the shared calendar, so its time changes with every label.
         */
        protected String formatDate(Date date) {
            calendar.setTime(date);
            return Integer.toString(
                calendar.get(Calendar.WEEK_OF_MONTH));
        }
        
        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }
            
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.WEEK_OF_MONTH) {
                subScale = new DaysScale();
            }
            
            return subScale;
        }
    }
    
    
    class DaysScale extends DateScale {
        AxisScale subScale;
        
        DaysScale() {
            super(Calendar.DATE, 1);
            if (daysFormat != null) {
                setFormat(daysFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            // Unlike the years and months scales, the default goes through setFormat, so with flag
            // zero customFormat becomes true and the locale-taking getLabelAt keeps this "dd"
            // format.
            setFormat(new SimpleDateFormat("dd"));
        }

        public String getLabelAt(int index, Locale locale) {
            if (customFormat && format != null) {
                return getLabelAt(index);
            }

            setFormat(new SimpleDateFormat("dd", locale));

            return getLabelAt(index);
        }
        
        /**
         * Built once and cached; null when finestUnits is DATE.
         */
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.DATE) {
                subScale = new HoursScale();
            }
            
            return subScale;
        }
    }
    
    
    class HoursScale extends DateScale {
        AxisScale subScale;

        /**
         * Hourly marks starting on the hour, labelled by formatDate rather than a DateFormat.
         */
        HoursScale() {
            super(Calendar.HOUR_OF_DAY, 1);
        }
        
        /**
         * The chain below hours runs through Minutes10Scale, MinutesScale, Seconds10Scale and
         * SecondsScale. Minutes10Scale and Seconds10Scale add their finer scale without checking
         * finestUnits.
         */
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.HOUR_OF_DAY) {
                subScale = new Minutes10Scale();
            }
            
            return subScale;
        }
        
        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }

        /**
         * The hour is not zero-padded: 9 o'clock gives "9:00" and 14 gives "14:00".
         */
        protected String formatDate(Date date) {
            calendar.setTime(date);
            return Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":00";
        }

    }
    
    
    class MinutesScale extends DateScale {
        AxisScale subScale;
        
        /**
         * The "HH:mm" default is assigned directly, but this class's locale overload ignores the
         * locale, so the default is kept.
         */
        MinutesScale() {
            super(Calendar.MINUTE, 1);
            
            if (minutesFormat != null) {
                setFormat(minutesFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("HH:mm");
        }
        
        /**
         * Stops at minutes when finestUnits is MINUTE; otherwise adds ten-second marks.
         */
        public AxisScale getSubScale() {
            if (subScale == null &&
                finestUnits != Calendar.MINUTE) {
                subScale = new Seconds10Scale();
            }
            
            return subScale;
        }

        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }
    }
    
    
    class Minutes10Scale extends DateScale {
        AxisScale subScale;
        
        /**
         * Marks every tenth minute, aligned as in DateScale, and shares minutesFormat with
         * MinutesScale.
         */
        Minutes10Scale() {
            super(Calendar.MINUTE, 10);
            
            if (minutesFormat != null) {
                setFormat(minutesFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("HH:mm");
        }

        /**
         * Always adds minute marks, whatever finestUnits is.
         */
        public AxisScale getSubScale() {
            if (subScale == null) {
                subScale = new MinutesScale();
            }
            
            return subScale;
        }
        
        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }
    }
    
    
    class SecondsScale extends DateScale {
        AxisScale subScale;
        
        /**
         * The finest scale: it defines no sub-scale, so the DateScale default of null applies.
         */
        SecondsScale() {
            super(Calendar.SECOND, 1);
            
            if (secondsFormat != null) {
                setFormat(secondsFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("ss");
        }
        
        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }
    }
    
    
    class Seconds10Scale extends DateScale {
        AxisScale subScale;
        
        /**
         * Marks every tenth second and shares secondsFormat with SecondsScale.
         */
        Seconds10Scale() {
            super(Calendar.SECOND, 10);
            
            if (secondsFormat != null) {
                setFormat(secondsFormat);
                if (flag == 0) {
                    return;
                }
            }
            
            format = new SimpleDateFormat("ss");
        }
            
        /**
         * Always adds one-second marks, whatever finestUnits is.
         */
        public AxisScale getSubScale() {
            if (subScale == null) {
                subScale = new SecondsScale();
            }
            
            return subScale;
        }
        
        public String getLabelAt(int index, Locale locale) {
            return getLabelAt(index);
        }
    }
}
