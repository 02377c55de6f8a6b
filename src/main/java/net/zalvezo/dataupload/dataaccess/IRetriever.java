/*
 * Contract for a row source: open a connection, open a data source, then read rows as UTF-8 bytes
 * plus column start offsets until getRowUTF8 returns false, and close.
 */
package net.zalvezo.dataupload.dataaccess;

import java.io.IOException;

import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;

public interface IRetriever {

    public void openConnection(String dataSource, String optionalDataSource) throws IOException;

    public void openDataSource(String source) throws IOException;

    public int getNoOfColumns();

    public boolean getRowUTF8(ByteArray data, IntArray colOffs) throws IOException;

    public void close();

}
