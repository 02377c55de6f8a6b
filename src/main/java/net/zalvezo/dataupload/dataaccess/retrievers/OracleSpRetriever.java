/*
 * DBRetriever variant whose data source is a stored-procedure call that returns its rows through a
 * cursor out parameter; row reading, conversion and closing are inherited unchanged.
 */
package net.zalvezo.dataupload.dataaccess.retrievers;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import net.zalvezo.dataupload.dataaccess.IRetriever;

public class OracleSpRetriever extends DBRetriever implements  IRetriever {

    @Override
    public void openDataSource(String source) throws IOException
    {
        try {
            // source must be a JDBC call string whose first placeholder is the cursor, for example
            // "{call get_rows(?)}"; it runs on the connection from the inherited openConnection.
            CallableStatement statement = mConnection.prepareCall(source);
            statement.setQueryTimeout(60*60);

            // Registering parameter 1 with the Oracle cursor type is what makes getObject(1) yield
            // a result set after execute.
            statement.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            statement.execute ();

            mResultSet = (ResultSet) statement.getObject (1);

            // rest of the following lines copied from DBRetriever
            ResultSetMetaData rsMetaData	= mResultSet.getMetaData();	
            miNoOfColumns					= rsMetaData.getColumnCount();
            maiColumnDataTypes              = new int[miNoOfColumns];

            for (int i = 0; i < miNoOfColumns; i++) 
            {
                maiColumnDataTypes[i]  = rsMetaData.getColumnType(i + 1);
            }
        }
        catch (SQLException e) {
            // Unlike the base class, the SQL message is also copied into the text.
            throw (IOException)(
                    new IOException("Problem with opening data source. Check that '" +source+ "' exists and that it returns data in the right format. " + e.getMessage()).initCause(e));
        }
    }

}
