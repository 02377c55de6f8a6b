/*
 * Reads rows from a JDBC query. openConnection loads the driver class and connects, openDataSource
 * runs the query and records each column's SQL type, and getRowUTF8 advances the result set and
 * appends every column as UTF-8 text with its start offset. Each column is read by a method chosen
 * from its recorded type, character columns through a reusable char buffer, and close releases the
 * result set and then the connection.
 */
package net.zalvezo.dataupload.dataaccess.retrievers;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import net.zalvezo.dataupload.dataaccess.IRetriever;
import net.zalvezo.labs.util.UnicodeHelper;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class DBRetriever implements IRetriever 
{
    private static final Logger _logger = LoggerFactory.getLogger(DBRetriever.class);

    private static final String DEFAULT_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

    /**
     * Set by openConnection and openDataSource and read by getRowUTF8; protected so
     * OracleSpRetriever can fill them from a stored-procedure cursor.
     */
    protected Connection	mConnection;
    protected ResultSet		mResultSet;
    protected int 			miNoOfColumns;
    /**
     * Index i holds the java.sql.Types constant of JDBC column i + 1, since JDBC columns are
     * 1-based.
     */
    protected int[]			maiColumnDataTypes;

    // Reusable buffer for reading character columns; grows as needed.
    char[] _buf = new char[1024];

    public void openConnection(String dataSource, String optionalDataSource) throws IOException
    {
        // Here the optional data source names the JDBC driver class, not a file or query; an empty
        // value falls back to DEFAULT_DRIVER.
        if (optionalDataSource == null || optionalDataSource.length() == 0 )
        {
            // Assume SunJdbcOdbcDriver
            optionalDataSource = DEFAULT_DRIVER;
        }

        try
        {
            // Loading and instantiating the driver class lets it register with DriverManager,
            // which getConnection below depends on.
            Class.forName(optionalDataSource).newInstance();
        }
        catch  (ClassNotFoundException e) 
        {
            throw new IOException("Could not create driver. " + e.toString());
        }
        catch  (IllegalAccessException e) 
        {
            throw new IOException("Illegal access exception when instatiation driver. " + e.toString());
        } 
        catch  (InstantiationException e) 
        {
            throw new IOException("Problems instatiating driver " + e.toString());	
        }

        try {
            // dataSource is the JDBC connection URL; both error branches keep the SQLException as
            // cause and differ only in message.
            mConnection = DriverManager.getConnection(dataSource);
        }
        catch (SQLException e) {
            if (dataSource == null || dataSource.length() == 0)
            {
                throw (IOException)(
                        new IOException("Error opening connection. No connection data set.").initCause(e));
            }
            else
            {
                throw (IOException)(
                        new IOException("Error opening connection. Check connection data '" + dataSource + "' exists and that access privileges are in order. ").initCause(e));
            }

        }

    }

    public void openDataSource(String source) throws IOException
    {
        try {
            Statement statement = mConnection.createStatement();
            // JDBC query timeouts are in seconds, so this allows one hour.
            statement.setQueryTimeout(60*60);
            // source is the SQL query text, run on the connection from openConnection, which must
            // be called first.
            mResultSet = statement.executeQuery(source);

            ResultSetMetaData rsMetaData	= mResultSet.getMetaData();	
            miNoOfColumns					= rsMetaData.getColumnCount();
            maiColumnDataTypes              = new int[miNoOfColumns];

            for (int i = 0; i < miNoOfColumns; i++) 
            {
                maiColumnDataTypes[i]  = rsMetaData.getColumnType(i + 1);
            }
        }
        catch (SQLException e)
        {
            throw (IOException)(
                    new IOException("Error opening data source. Check that '" +source+ "' exists and that it returns data in the right format. ").initCause(e));
        }
    }


    public int getNoOfColumns() 
    {
        return miNoOfColumns;
    }

    public boolean getRowUTF8(ByteArray data, IntArray colOffs) throws IOException 
    {
        try 
        {
            // False at the end of the result set makes Retriever close this source and move to the
            // next one.
            if (!mResultSet.next())
            {
                return false;
            }
        } 
        catch (SQLException e) 
        {
            throw (IOException)(
                new IOException("Problem iterating the result set, reason: " + e.getMessage()).initCause(e));  
        }

        // Offsets are absolute positions in data starting at its current size, so earlier content
        // is kept. Example: on an empty array a row ("ab", 42) records offsets 0 and 2 and writes
        // "ab42"; Retriever then appends 4 as the end offset.
        int offset = data.size();
        for (int i = 0; i < miNoOfColumns; i++) 
        {
            colOffs.add(offset);
            // Later offsets are only right if getColumnValueUTF8 returns exactly the number of
            // bytes it appended.
            offset += getColumnValueUTF8(mResultSet, i + 1, maiColumnDataTypes[i], data);
        }

        return true;
    }


    public void close() 
    {
        try 
        {
            // The result set, if any, is closed before the connection, which is closed even if
            // that fails. An SQLException escapes unchecked, carrying its message only.
            try
            {
                if (mResultSet != null)
                    mResultSet.close();
            }
            finally
            {
                mConnection.close();
            }
        } 
        catch  (SQLException e) 
        {
            throw new RuntimeException("Problem closing the connection: " + e.getMessage());
        }
    }


    /**
     * Converts one column to text by its SQL type and appends it to data as UTF-8, returning what
     * the UnicodeHelper call returns, which getRowUTF8 uses as the byte count.
     */
    private int	getColumnValueUTF8(ResultSet mResultSet, int iColumn, int iDataTypeConstant, 
            ByteArray data) throws IOException 
    {
        String sColumnDataType	= "";
        int	dataWritten	= 0;	        
        try
        {
            // This first switch only builds a type label for the error message below; the second
            // switch does the reading.
            switch (iDataTypeConstant)
            {
            case Types.BIGINT: 		sColumnDataType = "BIGINT"; 		break;
            case Types.NUMERIC: 	sColumnDataType = "NUMERIC"; 		break;
            case Types.INTEGER: 	sColumnDataType = "INTEGER"; 		break;
            case Types.SMALLINT: 	sColumnDataType = "SMALLINT"; 		break;
            case Types.CHAR: 		sColumnDataType = "CHAR";        	break;
            case Types.VARCHAR: 	sColumnDataType = "VARCHAR"; 		break;
            case Types.LONGVARCHAR: sColumnDataType = "LONGVARCHAR";    break;
            default: sColumnDataType= "Interprets type as string. Type: " + iDataTypeConstant;  
            break;
            }

            switch (iDataTypeConstant)
            {
            case Types.NUMERIC:
                // Read through getBigDecimal to keep the fraction; SQL NULL gives "0" as for BIGINT.
                BigDecimal decimal = mResultSet.getBigDecimal(iColumn);
                dataWritten = UnicodeHelper.stringToUTF8(decimal == null ? "0" : decimal.toPlainString(), data);
                break;

            case Types.BIGINT:
                // JDBC getLong returns 0 for SQL NULL, so a NULL BIGINT is written as "0"; getInt
                // below does the same for INTEGER and SMALLINT.
                String longStr = String.valueOf(mResultSet.getLong(iColumn));					
                dataWritten = UnicodeHelper.stringToUTF8(longStr, data);
                break;

            case Types.SMALLINT:
            case Types.INTEGER:
                String intStr = String.valueOf(mResultSet.getInt(iColumn));	
                dataWritten = UnicodeHelper.stringToUTF8(intStr, data);
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:		
                // A NULL character column gives a null stream, which becomes an empty column of
                // zero bytes.
                dataWritten = getVarcharColumnUTF8(mResultSet.getCharacterStream(iColumn), data);
                break;

            default:	

                // Every type not listed above is written as the driver's getString text.
                dataWritten = UnicodeHelper.stringToUTF8(mResultSet.getString(iColumn), data);
                break;
            }      
        }
        catch (Exception e) 
        {
            // The row number only feeds the message; if it cannot be read, -1 is reported.
            int row = -1;
            try {
                row = mResultSet.getRow();
            } catch (SQLException sqle) {
                _logger.error("Couldn't get row number in result set.", sqle);
                sqle.printStackTrace();
            }
            String msg = "Problem retrieving data from result set. " 
                + e.getMessage() 
                + " Resultset row number: " + row
                + ", Column: " + iColumn 
                + ", Type: " + sColumnDataType;			

            _logger.error(msg, e);
            // Every failure, SQL or conversion, leaves as an IOException that getRowUTF8 passes up
            // to Retriever, which records it as an error.
            throw (IOException)(new IOException(msg).initCause(e));
        }
        return dataWritten;	    
    }


    /**
     * Reads the whole stream into _buf before converting, so the complete value is held in memory
     * as chars.
     */
    private int getVarcharColumnUTF8(Reader reader, ByteArray data) throws IOException
    {
        if (reader == null)
        {
            return 0;
        }
        else
        {
            int ofs = 0;
            while (true)
            {
                // ofs counts chars already read; when the buffer is full it doubles and keeps
                // them. Example: with 1024 chars and a 3000-char value, reads fill 1024, grow to
                // 2048, fill it, grow to 4096, then take the last 952 before end of stream.
                int bufSpace = _buf.length - ofs;
                if (bufSpace == 0)
                {
                    char[] buf2 = new char[_buf.length * 2];
                    System.arraycopy(_buf, 0, buf2, 0, ofs);
                    _buf = buf2;
                    bufSpace = _buf.length - ofs;
                }

                int readCount = reader.read(_buf, ofs, bufSpace);
                // Reader.read returns -1 at end of stream; 0 is not expected because bufSpace is
                // always positive here.
                if (readCount <= 0)
                {
                    break;
                }
                ofs += readCount;
            }
            // Only the first ofs chars are converted, so leftovers from a longer earlier value in
            // the shared buffer are ignored.
            return UnicodeHelper.charsToUTF8(_buf, 0, ofs, data);
        }
    }

    /**
     * Test proxy
     */
    public class TestProxy {
        /**
         * call to {@link DBRetriever#getVarcharColumnUTF8(Reader, ByteArray)} method.
         * 
         * @param reader the reader to use.
         * @param data the array to write the UTF8 data to
         * @return an int, 0 if the reader is <code>null</code>, or the number of UTF8 bytes written otherwise
         * @throws IOException if a problem when reading from the <code>reader</code> occurs.
         */
        public int _getVarcharColumnUTF8(Reader reader, ByteArray data) 
        throws IOException
        {
            return getVarcharColumnUTF8(reader, data);
        }

        /**
         * Set the size of the internal buffer (useful for testing)
         * @param c size of the buffer to use
         */
        public void _setBufSize(int c)
        {
            // A small size lets tests exercise the doubling path in getVarcharColumnUTF8.
            _buf = new char[c];
        }
    }
}
