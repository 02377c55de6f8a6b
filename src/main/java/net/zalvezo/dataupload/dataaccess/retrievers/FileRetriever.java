package net.zalvezo.dataupload.dataaccess.retrievers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import net.zalvezo.dataupload.dataaccess.IRetriever;
import net.zalvezo.labs.util.StringUtils;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.labs.util.io.CSVReader;
import net.zalvezo.logger.LoggerFactory;
import net.zalvezo.shared.settings.Directories;

import org.apache.log4j.Logger;

/**
 * File retriever.
 */
public class FileRetriever implements IRetriever 
{
    private static final Logger _logger = LoggerFactory.getLogger(FileRetriever.class);

    private File _folder;
    private String _col_delimiter;
    private String _row_delimiter;
    private String _text_start_qualifier;
    private String _text_end_qualifier;
    private String _encoding;
    private boolean _escaping; 

    private File _path;
    private int _first_row_ncols;
    private IntArray _first_row_offsets;
    private ByteArray _first_row_data;
    private int _rowno;
    private CSVReader _csv;

    /**
     * processes the connection string settings, returning a default set of settings in case any 
     *      part is missing.
     * @param settings the string with settings to parse.
     * @return a string array with the settings: {col_delimiter, 
     *                                            row_delimiter, 
     *                                            text_start_qualifier, 
     *                                            text_end_qualifier, 
     *                                            encoding, 
     *                                            escaping (non-null if escaped)}
     * 
     */
    private static String[] _parseSettingsString(String settings) throws IllegalArgumentException
    {
        // Defaults for any field not given: tab, platform line separator, double quotes, UTF-8, no
        // escaping.
        String col_delimiter = "\t";
        String row_delimiter = System.getProperty("line.separator");
        String text_start_qualifier = "\"";
        String text_end_qualifier = "\"";
        String encoding = "UTF-8";
        String escaping = null;
        
        if (settings != null && settings.length() > 0)
        {
            // Splits on underscores not preceded by a backslash, giving fields in the returned
            // array's order. "|_universal_'" gives "|", no row delimiter, and ' as both
            // qualifiers; split drops trailing empty fields.
            String[] s = settings.split("_(?<!\\\\_)");
    
            if (s.length > 0)
            {
                col_delimiter = StringUtils.unescape(s[0]);
            }
            if (s.length > 1)
            {
                if (s[1].equalsIgnoreCase("universal"))
                {
                    // universal means: no termination 
                    row_delimiter = null;
                }
                else
                {
                    row_delimiter = StringUtils.unescape(s[1]);
                }
            }
            if (s.length > 2)
            {
                text_start_qualifier = StringUtils.unescape(s[2]);
                // The end qualifier follows the start qualifier unless a fourth field sets it.
                text_end_qualifier = text_start_qualifier;
            }
            if (s.length > 3)
            {
                text_end_qualifier = StringUtils.unescape(s[3]);
            }
            if (s.length > 4)
            {
                encoding = s[4];
                if (encoding.equalsIgnoreCase("platform"))
                {
                    // "platform" stands for the JVM default charset.
                    encoding = Charset.defaultCharset().name();
                }
    
                if (!Charset.isSupported(encoding))
                {
                    throw new IllegalArgumentException(String.format("Unsupported charset: '%s'", encoding));
                }
            }
            if (s.length > 5)
            {
                String escaping_s = s[5];
                // Only "escaped" turns on backslash escaping; openConnection reads a non-null s[5]
                // as the flag.
                if (escaping_s.equalsIgnoreCase("escaped"))
                {
                    escaping = "\\";
                }
                else if (escaping_s.equalsIgnoreCase("unescaped"))
                {
                    escaping = null;
                }
                else
                {
                    throw new IllegalArgumentException(String.format("Unsupported escaping: '%s'", escaping_s));
                }
            }
            
            // More than six fields are rejected rather than ignored.
            if (s.length > 6)
            {
                throw new IllegalArgumentException("Invalid optionalDataSource setting");
            }
        }

        return new String[] {
                col_delimiter,
                row_delimiter,
                text_start_qualifier,
                text_end_qualifier,
                encoding,
                escaping
                };
    }
    
    /**
     * Connect to the given folder.
     * @param folderName The folder to open the connection for.
     * @param settings Optional settings string; see specification for format.
     * @throws IllegalArgumentException if the settings string can not be parsed 
     */
    public void openConnection(String folderName, String settings)
    throws IOException, IllegalArgumentException
    {
        // A null or empty folder name means the working directory.
        File folder = new File((folderName == null || folderName.length() == 0) ? "." : folderName);
        // Parsed before any field is assigned, so a bad settings string leaves the previous
        // settings in place.
        String[] s = _parseSettingsString(settings);

        _folder = folder;
        _col_delimiter = s[0];
        _row_delimiter = s[1];
        _text_start_qualifier = s[2];
        _text_end_qualifier = s[3];
        _encoding = s[4];
        _escaping = (s[5] != null);
    }

    /**
     * Opens the file with name {@code dataSource} in the folder specified by {@link #openConnection(String,String) openConnection}.
     * After opening the file, reads the first row ahead.  
     * 
     * @param dataSource File name to process.
     * @throws IOException if something fails when opening/initializing the CSV file
     * @throws IllegalArgumentException if the dataSource is not valid 
     */
    public void openDataSource(String dataSource) throws IOException, IllegalArgumentException
    {
        if (dataSource == null || dataSource.length() == 0)
        {
            throw new IllegalArgumentException("Invalid dataSource setting");
        }

        File resolvedDataSource = Directories.getDataFile(new File(_folder, dataSource).getPath());
        InputStream is = new FileInputStream(resolvedDataSource);
        // The .gz test uses the given name, not the resolved path.
        if (dataSource.endsWith(".gz")) {
            try {
                is = new GZIPInputStream(is);
            } catch (IOException e) {
                // Not gzip data: the file is released before the error is passed on.
                is.close();
                throw e;
            }
        }
        
        _csv = new CSVReader(is,
                _col_delimiter,
                _row_delimiter,
                _text_start_qualifier,
                _text_end_qualifier,
                _encoding,
                _escaping);
        _path = resolvedDataSource;
        // _rowno 1 makes the next getRowUTF8 serve the read-ahead row.
        _rowno = 1;
        _first_row_ncols = -1;
        _first_row_data = new ByteArray();
        _first_row_offsets = new IntArray();
        // The first row is read ahead so getNoOfColumns is known right after opening. A negative
        // result means end of file and becomes 0.
        _first_row_ncols = _csv.readRowUTF8AppendToInputSinks(_first_row_data, _first_row_offsets);
        if (_first_row_ncols < 0 )
        {
            _first_row_ncols = 0;
        }
    }


    /** 
     * Close the underlying CSV reader.
     */
    public void close() 
    {
        try 
        {
            // A failure to close is logged and not rethrown.
            _csv.close();
        }
        catch (IOException e) 
        {
            _logger.error("Caught I/O-exception on close()", e);
        }
    }

    /**
     * @return Number of columns. (Note: only valid after the data source is opened.).
     */
    public int getNoOfColumns() 
    {
        return _first_row_ncols;
    }

    /**
     * Reads the next row; the first row is served from the row read ahead in {@link #openDataSource(String)}.
     * 
     * @param data A {@code ByteArray} for storing the data.
     * @param colOffs Column offsets for object {@code data}.
     * @return {@code true} if en entire line has read, {@code false} if EOF.
     * @throws IOException
     */
    public boolean getRowUTF8(ByteArray data, IntArray colOffs) throws IOException 
    {
        try
        {
            boolean ok;
            if (_rowno == 1) {
                // Zero columns in the read-ahead row means an empty file, so no rows are returned.
                if (_first_row_ncols == 0) {
                    return false;
                }
                // The cached offsets start at 0, so data must be empty on entry; Retriever clears
                // it before each call.
                data.addAll(_first_row_data);
                colOffs.addAll(_first_row_offsets);
                ok = true;
            } else {
                // A result of 0 or less counts as end of data.
                ok = (_csv.readRowUTF8AppendToInputSinks(data, colOffs) > 0);
            }
            _rowno++;
            return ok;
        }
        catch (IOException e)
        {
            _logger.error("in " + _path, e);
            throw e;
        }
    }
}
