package net.zalvezo.saas.dataexporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.zalvezo.dataupload.dataaccess.DataAccessLoader;
import net.zalvezo.dataupload.dataaccess.IRetriever;
import net.zalvezo.dataupload.dataaccess.Retriever;
import net.zalvezo.labs.util.ByteWindow;
import net.zalvezo.labs.util.UnicodeHelper;
import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;
import net.zalvezo.labs.util.io.CSVWriter;
import net.zalvezo.saas.dataexporter.config.TransactionFileParser;
import net.zalvezo.saas.dataexporter.config.typesandparameters.ConfigFileParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.RetrieverConnectionParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;
import net.zalvezo.saas.dataexporter.exceptions.InternalServerException;
import net.zalvezo.saas.dataexporter.io.HttpsOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 
 * Can be used from command line to extract data from a csv file or
 * database and upload it securely as a compressed csv file to an
 * AvailDataOnline customer account.
 *
 */
public class AvailDataExporter {
	private static final String VERSION = "1.1";
	private static final File DEFAULT_TRANSACTION_CONF_FILE = new File("upload.conf");
	private static final Logger _logger;
	/**
	 * Reset at the start of every attempt in main and exposed through getStartTime.
	 */
	private static long _start_time;

	static {
		// Configures logging from log/log4j.properties, relative to the working directory, before
		// the logger is created.
		PropertyConfigurator.configure("log/log4j.properties");
		_logger = Logger.getLogger(AvailDataExporter.class);
	}

	public static long getStartTime() {
		return _start_time;
	}

	/**
	 * 
	 * @param args file containing upload instructions
	 */
	public static void main(String[] args) {		
		// Three retries means up to four attempts in all, with 60 seconds between them.
		final int retries = 3;
		final int retry_in_ms = 60 * 1000;
		_logger.trace(Arrays.toString(args));
		
		boolean success = false;
		
		_logger.info(String.format("Avail Data Exporter version %s.", VERSION));
		long startTime = System.currentTimeMillis();
	
		boolean reattempt = false;
		for(int i = 0; i <= retries; ++i) {
			if(reattempt) {
				_logger.error(String.format("Retrying in %d seconds...", retry_in_ms / 1000));
				
				try {
					Thread.sleep(retry_in_ms);
				} catch (InterruptedException e) {
					_logger.error("Thread interrupted exception. Exiting...");
					// An interrupt while waiting ends the retries, and the run fails.
					break;
				}
				
				_logger.error(String.format("Retry (%d/%d). ", i, retries));
			}
	
			try {
				_start_time = System.currentTimeMillis();

				String configFilePath = null;
				if(args == null || args.length == 0 || args[0] == null) {
					configFilePath = null;
				} else {
					configFilePath = args[0];
				}
				
				File transactionFile = null;
				if(configFilePath == null || configFilePath.length() == 0) {
					transactionFile = DEFAULT_TRANSACTION_CONF_FILE;
				} else {
					transactionFile = new File(configFilePath);
				}
				
				_logger.debug(String.format("Using '%s' as upload configuration file.", transactionFile.toString()));
				
				List<TransactionParameters> pendingTransactions = new ArrayList<TransactionParameters>();
				TransactionFileParser.parseTransactionFile(transactionFile, pendingTransactions);
		
				int iUpload = 1;
				final int nUploads = pendingTransactions.size();
		
				// An empty configuration is not retried.
				if(nUploads == 0) {
					_logger.error(String.format("No uploads found in configuration file '%s'.",
							transactionFile.getAbsolutePath()));
					
					success = false;
					break;
				}
		
				// Each attempt re-parses the configuration and starts again from the first
				// transaction, so uploads that finished before a failure are sent again.
				for(TransactionParameters transaction : pendingTransactions) {
					long starttime = System.currentTimeMillis();
					// isLast is true only for the final transaction and is passed on to
					// HttpsOutputStream.
					performUpload(transaction, iUpload == nUploads);
					
					_logger.info(String.format("Upload (%d/%d) with %s took %d ms.",
							iUpload++,
							nUploads,
							transaction.getDataType(),
							System.currentTimeMillis() - starttime));
				}
		
				success = true;
	
				break;
			} catch (java.net.ConnectException e) {
				_logger.error("Could not connect to host. Message: " + e.getMessage(), e);
	
				reattempt = true;
			} catch(InternalServerException e) {
				_logger.error("Internal server error. Message: " + e.getMessage(), e);
				
				reattempt = true;
			}  catch(UnknownHostException e) {
				_logger.error("Could not resolve host. Check so that the net connection is working and that the DNS settings are correct." +
						" Message: " + e.getMessage(), e);
				
				reattempt = true;
			} catch (AuthenticationException e) {
				_logger.error("Invalid user credentials. Check so that the customer id and password is correct." +
						" Message: " + e.getMessage(), e);
				
				success = false;
				break;
			} catch (Exception e) {
				_logger.error("Exception caught. Exiting... Message: " + e.getMessage(), e);
				
				success = false;
				break;
			}
		}
		
		if(!success) {
			_logger.error("Upload failed. All data has been disregarded and the upload must be performed again.");
		}

		_logger.info(String.format("Total processing time: %d ms.", System.currentTimeMillis() - startTime));
		// Exits with 0 on success and -1 otherwise, which POSIX shells report as 255.
		System.exit(success ? 0 : -1);
	}

	/**
	 * Uploads file with data that exists on the specified source.
	 * 
	 * @param t			Transaction parameters sent to server
	 * @param isLast	True if this is the last transaction file
	 * @throws Exception
	 */
	private static void performUpload(TransactionParameters t,
			boolean isLast) throws Exception {
		int rowsWritten = 0;

		// Check parameters and connect to data source
		final RetrieverConnectionParameters con = t.getRetrieverConnectionParameters();

		_logger.debug(String.format(
				"Setting data_retriever='%s', connection_data='%s', optional_data_source='%s', data_source='%s'.",
				con.data_retriever, con.connection_data, con.optional_data_source, con.data_source));
		
		IRetriever dataRetriever = DataAccessLoader.getRetriever(con.data_retriever);
		dataRetriever.openConnection(con.connection_data, con.optional_data_source);
		dataRetriever.openDataSource(con.data_source);
		// The data type's column bounds are given to the retriever, and the column count is
		// checked below before any output is opened.
		Retriever retriever = Retriever.createFailFastSimpleRetriever(
				"Avail Data Exporter Retriever", // Retriever name
				dataRetriever,
				con.data_source,
				t.getDataType().getMinNumberOfColumns(), // Min columns
				t.getDataType().getMaxNumberOfColumns(), // Max columns
				false,
				false);

		_logger.debug("Checking so that the number of columns matches...");
		checkNumberOfColumnsMatch(t, retriever);

		// Upload the data
		_logger.debug("Checking destination settings...");
		// A file destination takes precedence over https. ".gz" is appended unless it is already
		// there, so "out.csv" becomes "out.csv.gz".
		if(t.getDestinationFileName() != null) {
			// Uploading to file
			String fileName = t.getDestinationFileName().endsWith(".gz") ?
					t.getDestinationFileName() : t.getDestinationFileName() + ".gz";
			_logger.debug(String.format("Using '%s' as destination.", fileName));

			OutputStream out = new FileOutputStream(fileName);
			_logger.info("Starting file writing.");
			try {
				rowsWritten = writeCSVToStream(retriever, new GZIPOutputStream(out));
			} catch(Exception e) {
				_logger.error(String.format("Error when processing source: '%s'.",
						con.data_source));
				out.close();
				throw e;
			}
			_logger.info(String.format("File writing done. Wrote %d rows.",
					rowsWritten));
		} else if(t.getDestinationUrl() != null && t.getCustomerId() != null &&
				t.getPassword() != null) {
			// Uploading to https
			_logger.debug(String.format(
					"Using https as destination. Uploading to '%s'",
					t.getDestinationUrl()));
			final String username = t.getCustomerId();
			_logger.debug(String.format("Using customer id '%s'.", username));
			final String password = t.getPassword();
			// Only a mask is logged, never the password itself.
			_logger.debug("Using password '********'.");

			HttpClient httpclient = new HttpClient();
			// The credentials are scoped to the URL's host at port 443.
			httpclient.getState().setCredentials (
					new AuthScope(new URL(t.getDestinationUrl())
					.getHost(), 443),
					new UsernamePasswordCredentials(username, password));
			_logger.debug("Testing connection...");
			// Checks the connection and credentials before any row is written, so a 401 ends the
			// run without sending data.
			testConnection(t, httpclient);
			_logger.debug("Ok.");
			// Gzip output is buffered in 1 MB blocks before it reaches the https stream.
			OutputStream out = new BufferedOutputStream(
					new HttpsOutputStream(httpclient, t, isLast),
					1024 * 1024); // 1 MB buffer

			_logger.info("Starting upload.");
			try {
				rowsWritten = writeCSVToStream(retriever, new GZIPOutputStream(out));
			} catch(Exception e) {
				_logger.error(String.format("Error when processing source: '%s'.",
						con.data_source));
				throw e;
			}
			_logger.info(String.format("Upload done. Uploaded %d rows.",
					rowsWritten));
		} else {
			// Raised when neither destination is complete. main does not retry
			// IllegalArgumentException.
			String errorMessage = String.format("Missing destination parameters. Must " +
					"specify all of %s for https upload or %s for testing.",
					Arrays.toString(ConfigFileParameters.Destination.Https.values()),
					Arrays.toString(ConfigFileParameters.Destination.File.values()));
			_logger.error(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
	}

	/**
	 * Checks if the number of columns we expect matches the number of columns actually retrieved.
	 * @param	t				Transaction parameters sent to server
	 * @param	retriever		The retriever that retrieves the data
	 */
	private static void checkNumberOfColumnsMatch(final TransactionParameters t,
			Retriever retriever) {
		// Check if either datatype gives the expected number of columns or alternatively it may be given explicitly
		if(t.getDataType().getMinNumberOfColumns() > 0 &&
				t.getDataType().getMaxNumberOfColumns() > 0) {
			nColumnsCheck(t.getDataType().getMinNumberOfColumns(),
					t.getDataType().getMaxNumberOfColumns(),
					retriever.getNumberOfColumns());
		} else {
			if(t.getNumberOfDataColumns() > 0) {
				_logger.debug(String.format(
						"Number of columns explicitly set to %d.",
						t.getNumberOfDataColumns()));
				nColumnsCheck(t.getNumberOfDataColumns(),
						t.getNumberOfDataColumns(),
						retriever.getNumberOfColumns());
			} else {
				_logger.debug("Arbitrary number of columns. No check done.");
			}
		}
	}
	
	/**
	 * Checks if the number of columns in the data matches the expected.
	 * @param min		Minimum number of columns
	 * @param max		Maximum number of columns
	 * @param actual	Actual number of columns
	 */
	private static void nColumnsCheck(int min, int max, int actual) {
		// The bounds are inclusive: with min 3 and max 5, data with 3, 4 or 5 columns passes.
		if(actual < min || actual > max) {
			throw new IllegalArgumentException(String.format(
					"Expected %d-%d columns in data but found %d.",
					min,
					max,
					actual));
		}
		
		_logger.debug(String.format("Number of columns (%d) matches.", actual));
	}

	/**
	 * Performs a GET operation to check the connection.
	 * @param t				Transaction parameters sent to server
	 * @throws IOException
	 * @throws HttpException
	 * @throws AuthenticationException
	 */
	private static void testConnection(final TransactionParameters t,
			HttpClient httpclient) throws IOException,
			HttpException, AuthenticationException {
		GetMethod get = new GetMethod(t.getDestinationUrl());
		get.setDoAuthentication(true);
		try {
			httpclient.executeMethod(get);
		} finally {
			get.releaseConnection();
		}
		// The status line and code are read from the method object after its connection has been
		// released.
		String errorMessage = String.format("Handshake error. Status: '%s'.",
				get.getStatusLine());
		// Any status other than 200 aborts. 401 and 500 map to distinct exceptions so main can
		// decide whether to retry.
		throwError(get.getStatusCode(), errorMessage);
	}

	/**
	 * Writes rows from the retriever to the given output stream.
	 * @param retriever		The retriever that retrieves the data
	 * @param out			The stream to write to
	 * @return  			Number of rows written to the file
	 * @throws IOException
	 */
	private static int writeCSVToStream(Retriever retriever, OutputStream out)
			throws IOException {
		// Output is UTF-8, semicolon-separated, with rows ending in "\n".
		CSVWriter writer = new CSVWriter(
				out,
				"UTF-8",
				CSVWriter.NO_COLS_DONT_CARE,
				false,
				";",
				"\n",
				"\"",
				"\"");
		
		int rowNum = 0;
		ByteArray baRow = new ByteArray();
		ByteWindow baDataRow = new ByteWindow();
		IntArray iaFieldLengths = new IntArray();
		// getDataRow returns -1 when the data is exhausted.
		while(retriever.getDataRow(iaFieldLengths, baDataRow) != -1) {
			iaFieldLengths.pop(); // Remove last value from array
			baRow.clear();
			// Copies the row bytes out of the retriever's window into baRow, which is cleared for
			// every row.
			baRow.addAll(baDataRow.data, baDataRow.offset, baDataRow.length);

			try {
				writer.writeRowUTF8(baRow, iaFieldLengths);
			} catch(java.lang.RuntimeException e) {
				// Logs the zero-based row index and the decoded columns, then rethrows.
				_logger.error(String.format(
					"Error at row %d. Columns: %s.",
					rowNum,
					Arrays.toString(UnicodeHelper.stringArrayFromValidatedUTF8(baRow, iaFieldLengths))));
				throw e;
			} catch (IOException e) {
				_logger.error(String.format(
						"Error at row %d. Columns: %s.",
						rowNum,
						Arrays.toString(UnicodeHelper.stringArrayFromValidatedUTF8(baRow, iaFieldLengths))));
					throw e;
			}

			baRow.clear();
			iaFieldLengths.clear();
			++rowNum;
		}

		writer.close();
		
		return rowNum;
	}

	/**
	 * Throws an exception with the specified error message depending on the error code.
	 * @param errorCode		The error code
	 * @param errorMsg		The error message
	 * @throws IOException
	 * @throws AuthenticationException
	 */
	public static void throwError(final int errorCode, final String errorMsg) throws IOException,
		AuthenticationException {

		// Only 200 counts as success; any other 2xx status raises an IOException.
		switch(errorCode) {
		case 200:
			return;
		case 401:
			throw new AuthenticationException(errorMsg);
		case 500:
			throw new InternalServerException(errorMsg);
		default:
			throw new IOException(errorMsg);
		}
	}
}
