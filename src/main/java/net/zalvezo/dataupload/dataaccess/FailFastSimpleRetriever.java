package net.zalvezo.dataupload.dataaccess;

import java.io.IOException;

public class FailFastSimpleRetriever extends SimpleRetriever 
{
	public FailFastSimpleRetriever(	String name, IRetriever source, String optionalDataSource, 
									int minNoCols, int maxNoCols, boolean consistent_no_cols, boolean bad_colcount_means_error) 
	{
		super(name, source, optionalDataSource, minNoCols, maxNoCols, consistent_no_cols, bad_colcount_means_error);
	}
	
	/**
	 * Overrides Retriever._internalError.
	 * Fails fast by throwing an exception on {@link #_internalError(String)}.
	 * 
	 * @param error the error message to wrap in the thrown exception
	 */
	@Override protected void _internalError(String error) 
	{
		// Throws instead of recording, so the first error under the message cap stops processing.
		// It never reaches the error list or counts.
		throw new RuntimeException(new IOException(error));
	}

}
