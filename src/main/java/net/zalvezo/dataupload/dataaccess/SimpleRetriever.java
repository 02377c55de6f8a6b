/*
 * Retriever that serves exactly one IRetriever: getNextSource opens it once with the stored
 * optional data source string and hands it to the base class as the current source.
 */
package net.zalvezo.dataupload.dataaccess;

import java.io.IOException;

public class SimpleRetriever extends Retriever implements UploadLogger 
{
    private IRetriever _next_source = null;
    private String     _next_name = null;
    private String _source_data_source;

    public SimpleRetriever(String name, IRetriever source, String optionalDataSource,
                    int min_no_cols, int max_no_cols,
                    boolean consistent_no_cols,
                    boolean col_count_mismatch_allowed) 
    {
        super(min_no_cols, max_no_cols, consistent_no_cols, col_count_mismatch_allowed);
        _next_source = source;
        _next_name   = name;
        _source_data_source = optionalDataSource;
    }

    /**
     * The pending source is cleared only after openDataSource succeeds, so a later call returns
     * false and the base class reports no more rows; the source's connection must already be open.
     */
    @Override public boolean getNextSource()
    {
        if (_next_source == null) return false; 

        try
        {
            _next_source.openDataSource(_source_data_source);
        }
        catch (IOException e)
        {
            // In FailFastSimpleRetriever _internalError throws, so this return is not reached
            // there.
            _internalError(String.format("Unable to openDataSource(%s): reason: %s", _source_data_source, e.getMessage()));
            return false;
        }

        _source    = _next_source;
        _name      = _next_name;
        _next_source = null;
        _next_name   = null;
        return true;
    }

};
