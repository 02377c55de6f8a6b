/*
 * Turns each raw key/value map read from a transaction block into a TransactionParameters object,
 * checking the input and throwing IllegalArgumentException when it is bad. For every map the data
 * type, optional column count, source and destination are derived in that order, so a bad type is
 * reported before any source problem. All lookups share one convention: config keys come from
 * ConfigFileParameters enum constants and are matched against the map in lower case. The source is
 * a file when any file key is present and SQL otherwise, and a partial key set for either is
 * rejected; the chosen retriever is recorded by its simple class name.
 */
package net.zalvezo.saas.dataexporter.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvezo.dataupload.dataaccess.retrievers.DBRetriever;
import net.zalvezo.dataupload.dataaccess.retrievers.FileRetriever;
import net.zalvezo.dataupload.dataaccess.retrievers.OracleSpRetriever;
import net.zalvezo.saas.dataexporter.config.typesandparameters.ConfigFileParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.DataType;
import net.zalvezo.saas.dataexporter.config.typesandparameters.DestinationParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.RetrieverConnectionParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;

import org.apache.log4j.Logger;

public class InputVerifier {

    private static final Logger _logger = Logger.getLogger(InputVerifier.class);

    /**
     * Output keeps input order; one bad map aborts the whole call with an exception, so no partial
     * list is returned.
     */
    public static List<TransactionParameters> getTransactionParameterList(List<Map<String, String>> raw_input_list) {
        List<TransactionParameters> transaction_list = new ArrayList<TransactionParameters>();
        for (Map<String, String> raw_input : raw_input_list) {
            transaction_list.add(getTransactionParameters(raw_input));
        }
        return transaction_list;
    }

    /**
     * Each determine step reads the same map on its own and none of them changes it.
     */
    private static TransactionParameters getTransactionParameters(Map<String, String> raw_input) {
        TransactionParameters transaction_parameters = new TransactionParameters();
        transaction_parameters.setDataType(determineDataType(raw_input));
        transaction_parameters.setNumberOfDataColumns(determineNumberOfDataColumns(raw_input));
        transaction_parameters.setRetrieverConnectionParameters(determineSource(raw_input));
        transaction_parameters.setDestinationParameters(determineDestination(raw_input));
        return transaction_parameters;
    }

    /**
     * The file destination wins when any of its keys is present. Otherwise the https customer id
     * and password are copied, and either is simply null when absent from the block; no error is
     * raised here.
     */
    private static DestinationParameters determineDestination(Map<String, String> raw_input) {
        DestinationParameters destination_parameters = new DestinationParameters();

        Map<String, String> file_parameters =
                getParameters(raw_input, ConfigFileParameters.Destination.File.values());
        if (file_parameters.size() != 0) {
            destination_parameters.filename =
                    file_parameters.get(ConfigFileParameters.Destination.File.name.toString());
            _logger.debug(String.format("Setting destination file to '%s'.", destination_parameters.filename));
        } else {
            Map<String, String> https_parameters =
                    getParameters(raw_input, ConfigFileParameters.Destination.Https.values());

            // Keys in https_parameters are the enum toString forms, not lower-cased, which matches
            // how getParameters stores them.
            destination_parameters.customerid =
                    https_parameters.get(ConfigFileParameters.Destination.Https.customer_id.toString());
            _logger.debug(String.format("Setting transaction specific customer id to '%s'.", destination_parameters.customerid));

            destination_parameters.password =
                    https_parameters.get(ConfigFileParameters.Destination.Https.password.toString());
            _logger.debug("Setting transaction specific password.");
        }

        return destination_parameters;
    }

    /**
     * A source is required: file keys take priority, then SQL keys, and if neither group has any
     * key present the method throws.
     */
    private static RetrieverConnectionParameters determineSource(Map<String, String> raw_input) {
        RetrieverConnectionParameters retriever_connection_parameters;

        Map<String, String> file_parameters =
                getParameters(raw_input, ConfigFileParameters.Source.File.values());
        if (file_parameters.size() != 0) {
            retriever_connection_parameters = getFileRetrieverConnectionParameters(file_parameters);
        }
        else {
            Map<String, String> sql_parameters =
                    getParameters(raw_input, ConfigFileParameters.Source.SQL.values());

            boolean use_oracle_sp_or_function = false;
            // The Oracle flag is read straight from the map, not through the SQL enum, so it does
            // not count toward the all-SQL-keys check; Boolean.parseBoolean turns any value other
            // than a case-insensitive 'true' into false.
            String key = "SOURCE_SQL_ORACLE_SP_OR_FUNCTION".toLowerCase();
            if (raw_input.containsKey(key)) {
                use_oracle_sp_or_function = Boolean.parseBoolean(raw_input.get(key));
            }

            // Checked after the flag is read, so a block that gives only the Oracle flag still
            // fails here.
            if (sql_parameters.size() == 0) {
                throw new IllegalArgumentException("Must specify source parameters.");
            }

            retriever_connection_parameters = getDBRetrieverConnectionParameters(sql_parameters, use_oracle_sp_or_function);
        }

        return retriever_connection_parameters;
    }

    /**
     * Example: a class named a.b.FileRetriever yields 'FileRetriever'; with no dot in the name,
     * lastIndexOf gives -1 and the whole name is kept.
     */
    private static String getClassNameWithoutPackage(Class<?> c) {
        String full_name = c.getName();
        return full_name.substring(full_name.lastIndexOf('.') + 1);
    }

    private static RetrieverConnectionParameters getDBRetrieverConnectionParameters(Map<String, String> sql_parameters, boolean use_oracle_sp_or_function) {
        RetrieverConnectionParameters retriever_connection_parameters = new RetrieverConnectionParameters();
        // Always true when called from determineSource, which throws on an empty SQL map first.
        if (sql_parameters.size() != 0) {
            // All-or-nothing: the map holds only SQL enum keys, so equal sizes mean every one is
            // present. Example: if the enum had three constants and two were given, 3 differs from
            // 2 and this throws listing both sets.
            if (ConfigFileParameters.Source.SQL.values().length != sql_parameters.size()) {
                throw new IllegalArgumentException("Not all neccessary source sql parameters where specified. All of "
                        + Arrays.toString(ConfigFileParameters.Source.SQL.values())
                        + " must be specified but only "
                        + Arrays.toString(sql_parameters.keySet().toArray(new String[0]))
                        + " where specified.");
            }

            _logger.debug("Using SQL as source.");

            // Assume not oracle SP or function if not specified. Explicitly use this parameter to override.
            if (use_oracle_sp_or_function) {
                retriever_connection_parameters.data_retriever = getClassNameWithoutPackage(OracleSpRetriever.class);
            } else {
                retriever_connection_parameters.data_retriever = getClassNameWithoutPackage(DBRetriever.class);
            }
            _logger.debug(String.format("Using %s.", retriever_connection_parameters.data_retriever));

            // Field mapping for SQL: connection_data gets the connection string,
            // optional_data_source the driver and data_source the query; the file source fills the
            // same fields with other meanings.
            retriever_connection_parameters.connection_data = sql_parameters.get(ConfigFileParameters.Source.SQL.connectionstring.toString());
            _logger.debug(String.format("Setting the SQL connection string to '%s'", retriever_connection_parameters.connection_data));

            retriever_connection_parameters.optional_data_source = sql_parameters.get(ConfigFileParameters.Source.SQL.driver.toString());
            _logger.debug(String.format("Setting the SQL driver to '%s'.", retriever_connection_parameters.optional_data_source));

            retriever_connection_parameters.data_source = sql_parameters.get(ConfigFileParameters.Source.SQL.query.toString());
            _logger.debug(String.format("Setting the SQL query to '%s'.", retriever_connection_parameters.data_source));
        }
        return retriever_connection_parameters;
    }

    private static RetrieverConnectionParameters getFileRetrieverConnectionParameters(Map<String, String> file_parameters) {
        RetrieverConnectionParameters retriever_connection_parameters = new RetrieverConnectionParameters();
        if (file_parameters.size() != 0) {
            // The same all-or-nothing size check as for SQL, applied to the Source.File keys.
            if (ConfigFileParameters.Source.File.values().length != file_parameters.size()) {
                throw new IllegalArgumentException("Not all neccessary source file parameters where specified. All of "
                        + Arrays.toString(ConfigFileParameters.Source.File.values())
                        + " must be specified but only "
                        + Arrays.toString(file_parameters.keySet().toArray(new String[0]))
                        + " where specified.");
            }

            _logger.debug("Using file as source.");

            // getAbsoluteFile resolves a relative name against the working directory, so
            // getParentFile is not null even for a bare file name.
            File source_file = new File(file_parameters.get(ConfigFileParameters.Source.File.name.toString()));
            retriever_connection_parameters.data_retriever = getClassNameWithoutPackage(FileRetriever.class);
            _logger.debug(String.format("Using %s.", retriever_connection_parameters.data_retriever));

            // Example: name 'exports/data.csv' run from /home/u gives connection_data
            // '/home/u/exports' and data_source 'data.csv', while the format string goes into
            // optional_data_source.
            retriever_connection_parameters.connection_data =
                    source_file.getAbsoluteFile().getParentFile().getAbsolutePath();

            retriever_connection_parameters.optional_data_source =
                    file_parameters.get(ConfigFileParameters.Source.File.formatstring.toString());
            _logger.debug(String.format("Setting the format string to '%s'.", retriever_connection_parameters.optional_data_source));

            retriever_connection_parameters.data_source = source_file.getName();
            _logger.debug(String.format("Using '%s%s%s' as source.",
                    retriever_connection_parameters.connection_data,
                    File.separator,
                    retriever_connection_parameters.data_source));
        }
        return retriever_connection_parameters;
    }

    /**
     * Returns only the group's constants found in raw_input, stored under the constant's toString
     * but looked up by its lower-case form, since the parser lower-cases every key. An empty
     * result means none of the group was given, and values are kept exactly as read.
     */
    private static Map<String, String> getParameters(Map<String, String> raw_input, Enum<?>[] parameter_enum) {
        Map<String, String> source_parameters = new HashMap<String, String>();

        for (Enum<?> parameter : parameter_enum) {
            String key = parameter.toString();
            String value = raw_input.get(key.toLowerCase());
            if (value != null) {
                source_parameters.put(key, value);
            }
        }

        return source_parameters;
    }

    /**
     * Any casing of a DataType constant's toString is accepted. A missing key and an unknown value
     * both throw; the second case lists the valid values.
     */
    private static DataType determineDataType(Map<String, String> raw_input) {
        DataType data_type = null;

        String raw_data_type = raw_input.get(ConfigFileParameters.Data.type.toString().toLowerCase());

        if (raw_data_type == null) {
            throw new IllegalArgumentException("No data type supplied.");
        }

        for (DataType type : DataType.values()) {
            if (raw_data_type.equalsIgnoreCase(type.toString())) {
                data_type = type;
                break;
            }
        }

        if (data_type == null) {
            throw new IllegalArgumentException(String.format(
                    "Invalid data type (%s). Valid datatypes are: %s",
                    raw_data_type,
                    Arrays.toString(DataType.values())));
        }

        return data_type;
    }

    /**
     * Returns -1 when the key is absent. A non-numeric value, or one with spaces inside the
     * quotes, makes Integer.parseInt throw NumberFormatException, a subclass of
     * IllegalArgumentException.
     */
    private static int determineNumberOfDataColumns(Map<String, String> raw_input) {
        int number_of_data_columns = -1;

        String key = ConfigFileParameters.Data.number_of_columns.toString().toLowerCase();

        if (raw_input.containsKey(key)) {
            number_of_data_columns = Integer.parseInt(raw_input.get(key));
        }

        return number_of_data_columns;
    }
}
