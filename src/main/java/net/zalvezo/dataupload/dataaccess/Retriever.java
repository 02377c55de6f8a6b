package net.zalvezo.dataupload.dataaccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalvezo.labs.util.ByteWindow;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Row retriever (for 'createSimpleRetriever') interface. 
 */
abstract public class Retriever implements UploadLogger 
{
    /**
     * Number of rows that was retrieved from the source. {@code NO_MORE_ROWS} indicates that there are no more rows.
     */
    public static final int NO_MORE_ROWS = -1;

    /**
     * The currently open source. Null means none is open, and getDataRow and getNumberOfColumns
     * then ask getNextSource for one.
     */
    protected IRetriever _source;
    protected String _name;

    private static Logger _logger = LoggerFactory.getLogger(Retriever.class);

    /**
     * Create a new {@link Retriever Retriever}. The {@code source} parameter defines the object that produces the 
     * actual row data as well as offsets in this row-data corresponding to the start of 
     * each column. The returned retriever is a {@link SimpleRetriever SimpleRetriever} that uses the given
     * {@link IRetriever IRetriever}.
     * <p>
     * Note 1: The retriever does not manage any of the source's resources.
     * </p>
     * <p>
     * Note 2: The retriever will call {@link IRetriever#close IRetriever.close} on
     * {@code source} to force a "EOF" condition, and continue with the next
     * source when available.
     * </p>
     * @param name The name of the retriever, for error/warning messages which are given back to the user.
     * @param source A {@link IRetriever IRetriever} object that provides row data on demand.
     * @param optionalDataSource An (optional) string object which (if applicable) is sent to the 
     *                           {@code source} in each {@code openDataSource} call.
     * @param min_no_cols The minimum number of columns required for this {@code source}. -1 indicates no minimum.
     * @param max_no_cols The maximum number of columns cannot be exceeded for this {@code source}. -1 indicates no maximum.
     * @param consistent_no_cols Indication whether the number of columns should match other rows' number of columns.
     * @param col_count_mismatch_allowed Allow rows with a different number of columns (not in compliance with min_no_cols, 
     * max_min_cols or consistent_no_cols) to produce warnings instead of errors.
     */
    public static Retriever createSimpleRetriever(	String name, 
            IRetriever source,
            String optionalDataSource,
            int min_no_cols, 
            int max_no_cols, 
            boolean consistent_no_cols, 
            boolean col_count_mismatch_allowed) 
    {
        return new SimpleRetriever(	name, 
                source, 
                optionalDataSource,
                min_no_cols, max_no_cols, 
                consistent_no_cols, col_count_mismatch_allowed);
    }

    /**
     * Create a fail-fast version of a {@link Retriever Retriever}.
     * Note: See {@link #createSimpleRetriever(String,IRetriever,String,int,int,boolean,boolean) createSimpleRetriever}
     * for parameter description.
     * 
     * @return A fail-fast {@link Retriever Retriever}.
     */
    public static Retriever createFailFastSimpleRetriever(	String name, 
            IRetriever source,
            String optionalDataSource,
            int min_no_cols, 
            int max_no_cols, 
            boolean consistent_no_cols, 
            boolean col_count_mismatch_allowed) 
    {
        return new FailFastSimpleRetriever(	name, 
                source, 
                optionalDataSource,
                min_no_cols, max_no_cols, 
                consistent_no_cols, col_count_mismatch_allowed);
    }

    /**
     * Logs an error message, this method is to be overriden for logging purposes in child classes..
     * @param message a preformatted error message to add to the log
     */
    protected void _internalError(String message) {
        // The stored messages feed getNoErrors, gotErrors and createDetailedMessage. An override
        // that skips this keeps its errors out of those counts.
        _log_errors.add(message);

        // Do regular logging to this here.
        _logger.error(message);
    }

    /**
     * Create a new {@link Retriever Retriever}.
     * 
     * @param min_no_cols The minimum number of columns required for this {@code source}. -1 indicates no minimum.
     * @param max_no_cols The maximum number of columns cannot be exceeded for this {@code source}. -1 indicates no maximum.
     * @param consistent_no_cols Indication whether the number of columns should match other rows' number of columns.
     * @param col_count_mismatch_allowed Allow rows with a different number of columns (not in compliance with min_no_cols, 
     *                                   max_min_cols or consistent_no_cols) to produce warnings instead of errors.
     */
    protected Retriever(int min_no_cols, int max_no_cols, boolean consistent_no_cols, boolean col_count_mismatch_allowed) 
    {
        // A negative limit means no limit: it becomes Integer.MIN_VALUE or MAX_VALUE. For example,
        // min -1 makes no_cols < _min_no_cols never true.
        _min_no_cols = (min_no_cols >= 0) ? min_no_cols : Integer.MIN_VALUE;
        _max_no_cols = (max_no_cols >= 0) ? max_no_cols : Integer.MAX_VALUE;
        _consistent_no_cols = consistent_no_cols;
        _col_count_mismatch_means_error = !col_count_mismatch_allowed;
        // Stays -1 until the first row that passes the min/max checks fixes the expected count. It
        // is never reset, even when a new source opens.
        _last_no_cols = -1;

        _log_errors = new ArrayList<String>();
        _log_errors_skipped = 0;
        _log_warnings = new ArrayList<String>();
        _log_warnings_skipped = 0; 
        _log_warning_event = new HashMap<String, Integer>();
        
        // The child class must initialize these.
        _name = null;
        _source = null;
        
        _data = new ByteArray();
    }

    /**
     * Specify a new minimum of (required) columns.
     * @param min_no_cols The minimum number of columns required for this {@link Retriever Retriever}.
     */
    public void setMinNoCols(int min_no_cols) {
        // Same mapping as the constructor; it applies from the next row read.
        _min_no_cols = (min_no_cols >= 0) ? min_no_cols : Integer.MIN_VALUE;
    }

    /**
     * Specify a new maximum of (required) columns.
     * @param max_no_cols The maximum number of columns allowed for this {@link Retriever Retriever}.
     */
    public void setMaxNoCols(int max_no_cols) {
        _max_no_cols = (max_no_cols >= 0) ? max_no_cols : Integer.MAX_VALUE;
    }

    /**
     * Specify whether all rows must have the same number of columns.
     *
     * @param consistent_no_cols boolean indicating if a different number of columns per row is allowed
     */
    public void setNeedsConsistentNoCols(boolean consistent_no_cols) {
        _consistent_no_cols = consistent_no_cols;
    }

    /**
     * Specify whether columns mismatch criteria set by {@link #setNeedsConsistentNoCols(boolean) setNeedsConsistentNoCols}, 
     * {@link #setMinNoCols(int) setMinNoCols} or {@link #setMaxNoCols(int) setMaxNoCols} must result in errors or in warnings.
     * @param errors if true, mismatches result in errors; if false, they result in warnings.
     */
    public void setBadColcountMeansError(boolean errors) {
        _col_count_mismatch_means_error = errors;
    }

    /**
     * Returns the number of columns for this {@link Retriever Retriever}.
     *
     * @return the number of columns of the current source, or -1 if no source was available.
     */
    public int getNumberOfColumns() {

        if ((_source == null) && (!getNextSource()))
        {
            return -1;
        }

        return _source.getNoOfColumns();
    }

    /**
     * Close this {@link Retriever Retriever}, closes the current source if not already done.
     */
    public void close() {
        // Nulling _source lets a later getDataRow call try getNextSource instead of reading from a
        // closed source.
        if (_source != null) {
            _source.close();
            _source = null;
        }

    }

    /**
     * Get the current row from this {@link Retriever Retriever}, and fill the set objects.
     *
     * @param columnOffsets A list of offsets of the start of each column in {@code window} is written..
     * @param window An empty {@link ByteWindow} is provided, in which a byte representation of the current row is to be written.
     * 
     * @return the number of columns in the current row, or {@link #NO_MORE_ROWS NO_MORE_ROWS} when no rows are available anymore.
     */
    public int getDataRow(IntArray columnOffsets, ByteWindow window) {

        int no_cols = -1;
        boolean errors = false;

        if ((_source == null) && (!this.getNextSource()))
        {
            // Not a single source, nothing to read at all.
            return NO_MORE_ROWS;
        }

        while (true)
        {
            // Reset on every pass, since a rejected row or an exhausted source loops back here.
            no_cols = -1;
            errors = false;
            _data.clear();
            columnOffsets.clear();
            boolean got_row = false;
            try
            {
                // A read failure is logged and leaves got_row false, so it ends the current source
                // the same way end of data does.
                got_row = _source.getRowUTF8(_data, columnOffsets);
            }
            catch (IOException e)
            {
                error(e.getMessage());
            }
            if (!got_row)
            {
                // Exhausted sources are closed here; getNextSource then decides whether reading
                // continues with another source.
                _source.close();
                _source = null;

                if (!this.getNextSource())
                {
                    return NO_MORE_ROWS;
                }
                continue;
            }

            // Counted before the length entry is appended, so this is the real column count and
            // the value returned.
            no_cols = columnOffsets.size();

            // Some simple sanity checks on the number of columns
            if (no_cols < _min_no_cols)
            {
                bad_colcount("Number of columns (%d) is too few, expected at least %d", no_cols, _min_no_cols);
                errors = true;
            }
            else if (no_cols > _max_no_cols)
            {
                bad_colcount("Number of columns (%d) is too many, expected at most %d", no_cols, _max_no_cols);
                errors = true;
            }
            else
                if (_consistent_no_cols)
                {
                    // Only rows within min/max get this far, so an out-of-range first row never
                    // fixes the expected count.
                    if (_last_no_cols >= 0)
                    {
                        if (no_cols != _last_no_cols)
                        {
                            bad_colcount("Number of columns (%d) doesn't match previous line(s) (%d)", no_cols, _last_no_cols);
                            errors = true;
                        }
                    }
                    else
                    {
                        _last_no_cols = no_cols;
                    }
                }

            // errors is set whether bad_colcount reported an error or a warning, so the row is
            // skipped in both modes.
            if (errors)
            {
                // Rejected row; skip to the next one.
                _lineno++;
                continue;
            }

            // Append a virtual length column.
            columnOffsets.add(_data.size());

            // With the length entry added, column i spans offsets i to i+1. For example, columns
            // "ab" and "c" give offsets 0, 2, 3.
            _data.getWindow(window);

            // Accepted and rejected rows are both counted.
            _lineno++;
            break;
        }
        return no_cols;
    }

    private ByteArray _data;
    /**
     * Bumped after each row, so _lineno - 1 is the number of rows taken so far.
     */
    private int _lineno = 1; // 1-based.
    private int _min_no_cols;
    private int _max_no_cols;
    private boolean _consistent_no_cols;
    private boolean _col_count_mismatch_means_error;
    private int _last_no_cols;

    /**
     * Cap on stored errors and on stored warnings; further messages are only counted.
     */
    private static final int _MAX_MESSAGES = 100;


    private ArrayList<String> _log_errors;
    private int _log_errors_skipped;
    private ArrayList<String> _log_warnings;
    private int _log_warnings_skipped;
    /**
     * Maps each distinct warning-event message to its number of occurrences.
     */
    private HashMap<String, Integer> _log_warning_event;


    /**
     * Signal whether any errors where reported during processing.
     * @return whether errors occurred
     */
    public boolean gotErrors() 
    {
        return getNoErrors() > 0;
    }

    /**
     * Signal whether any warnings where reported during processing.
     * @return whether warnings occurred
     */
    public boolean gotWarnings() 
    {
        return getNoWarnings() > 0;
    }

    /**
     * Signal whether any warnings or errors where reported during processing.
     * @return whether warnings or errors occurred 
     */
    public boolean gotErrorsOrWarnings() 
    {
        return (gotErrors() || gotWarnings());
    }

    /**
     * Get the number of errors that occurred while processing.
     * @return the number of errors
     */
    public int getNoErrors() 
    {
        // Includes suppressed errors, so the count keeps growing after the cap is reached.
        return _log_errors.size() + _log_errors_skipped;
    }

    /**
     * Get the number of warnings that occurred while processing.
     * @return the number of warnings
     */
    public int getNoWarnings() 
    {
        // Warning events add one per distinct message, not per occurrence; one message raised 50
        // times counts as 1.
        return _log_warnings.size() + _log_warnings_skipped + _log_warning_event.size();
    }

    /**
     * @return a detailed log message.
     */
    public String createDetailedMessage()
    {
        StringBuilder b = new StringBuilder();

        b.append(String.format("-------- Retriever for source '%s' --------\n", _name));
        b.append(String.format("Number of errors:    %d\n", getNoErrors()));
        b.append(String.format("Number of warnings:  %d\n", getNoWarnings()));
        b.append('\n');

        if (getNoErrors() > 0) 
        {
            b.append("  ---- Errors: ----\n");
            for (String s : _log_errors) 
            {
                b.append("  ");
                b.append(s);
                b.append('\n');
            }

            if (_log_errors_skipped > 0) 
            {
                b.append(String.format("  Suppressed %d additional messages.\n", _log_errors_skipped));
            }

        }

        if (getNoWarnings() > 0) 
        {
            b.append("  ---- Warnings: ----\n");
            
            // Warning events are listed first, in HashMap iteration order, which is unspecified.
            for (String s : _log_warning_event.keySet())
            {
                b.append("  ").append(s).append(" (").append(_log_warning_event.get(s)).append(" occurences).\n");
            }
            
            for (String s : _log_warnings) 
            {
                b.append("  ");
                b.append(s);
                b.append('\n');
            }

            if (_log_warnings_skipped > 0) 
            {
                b.append(String.format("  Suppressed %d additional messages.\n", _log_warnings_skipped));
            }

        }
        return b.toString();
    }

    /**
     * Create a "detailed message" exception.
     * @return An IOException containing a "detailed message".
     */
    public IOException createException()
    {
        return new IOException(createDetailedMessage());
    }

    /**
     * Get the number of lines that have been processed.
     * 
     * @return the number of lines processed so far
     */
    public int getNoLinesProcessed()
    {
        // Rejected rows are included, since _lineno is also bumped for them.
        return (_lineno - 1);
    }

    /**
     * Add an error or a warning depending on the value of the _col_count_mismatch_means_error property.
     * Calls {@link #error(String) error}() or {@link #warning(String) warning}() accordingly.
     *
     * @param format format-string, to be passed to String.format, together with {@code args}.
     * @param args arguments, to be passed to String.format, along with {@code format}.
     */
    public void bad_colcount(String format, Object... args)
    {
        if (_col_count_mismatch_means_error)
        {
            error(format, args);
        }
        else
        {
            warning(format, args);
        }
    }

    /**
     * Add an error during processing.
     *
     * @param format format-string, to be passed to String.format, together with {@code args}.
     * @param args arguments, to be passed to String.format, along with {@code format}.
     */
    public void error(String format, Object... args)
    {
        error(String.format(format, args));
    }

    /**
     * Add an error during processing.
     * @param message The error message to be added to the log 
     */
    public void error(String message)
    {
        // The check counts skipped errors too. Under the fail-fast override nothing is stored, so
        // every error reaches _internalError.
        if (this.getNoErrors() < _MAX_MESSAGES)
        {
            // The prefix holds the source name and _lineno, the row being read; a message raised
            // while checking the first row shows :1.
            String s = String.format("(%s:%d) ", _name, _lineno) + message;
            _internalError(s);
        }
        else
        {
            _log_errors_skipped++;
        }

    }
    
    /**
     * Add a new warning event. Multiple occurrence of the same warning should be logged as a warning event to keep the logging from being excessive.
     * 
     * @param message the message to use to log this warning event
     */
    public void warningEvent(String message) {
        // Events are neither capped nor prefixed; identical message text is what groups them.
        Integer i = _log_warning_event.get(message);
        
        int count = (i == null) ? 1 : i + 1;
        _log_warning_event.put(message, count);
    }

    /**
     * Add a warning during processing.
     *
     * @param format format-string, to be passed to String.format, together with {@code args}.
     * @param args arguments, to be passed to String.format, along with {@code format}.
     */
    public void warning(String format, Object... args)
    {
        warning(String.format(format, args));
    }

    /**
     * Add a warning during processing.
     * @param message the message to add to the log
     */
    public void warning(String message)
    {
        // Unlike error, only stored warnings are checked against the cap, and _internalError is
        // bypassed, so fail-fast never stops on a warning.
        if (_log_warnings.size() < _MAX_MESSAGES)
        {
            String s = String.format("(%s:%d) ", _name, _lineno) + message;
            _log_warnings.add(s);

            // Do regular logging to this here.
            _logger.warn(s);
        }
        else
        {
            _log_warnings_skipped++;
        }
    }

    /**
     * Prepare the next source for this retriever.
     * @return boolean indicating success (true) of failure (false).
     */
    public abstract boolean getNextSource();

}
