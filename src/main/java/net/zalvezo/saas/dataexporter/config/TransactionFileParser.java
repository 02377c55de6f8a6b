/*
 * Reads a transaction config file and feeds it into the global settings and into InputVerifier.
 * The file is read with its byte order mark dropped, every line trimmed, and blank or '#' lines
 * removed. Key = "value" lines before the first '{' then set the global customer id, password and
 * base URL, and each brace block becomes one raw map. Keys are lower-cased so InputVerifier can
 * match them. Global settings are written before any transaction is checked, so a later check
 * error leaves them already changed.
 */
package net.zalvezo.saas.dataexporter.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvezo.labs.util.io.BOMInputStream;
import net.zalvezo.saas.dataexporter.config.typesandparameters.ConfigFileParameters;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;

import org.apache.log4j.Logger;

public class TransactionFileParser {

    private static final Logger _logger = Logger.getLogger(TransactionFileParser.class);
    /**
     * Each find returns one brace block, whose body runs lazily to the first '}' that ends a line;
     * DOTALL lets the body span lines and MULTILINE makes '$' match at line ends.
     */
    private static final Pattern TRANSACTION_PATTERN = Pattern.compile("(?:\\{(.*?)\\}\\s*$)+", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Only the first find is used, so group 1 is everything before the first '{', where global
     * settings live.
     */
    private static final Pattern SETTINGS_PATTERN = Pattern.compile("(.*?)\\{", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Matches a whole line of the form key = "value". The lazy key leaves out the spaces before
     * the first '=', and the value runs to the last quote on the line; for example name = "a.csv"
     * gives key 'name' and value 'a.csv'.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("^(.*?)[\\s]*=[\\s]*\"(.*?)\"$");

    /**
     * Adds to the caller's list rather than replacing it, so entries already there stay. A missing
     * file is rethrown with its absolute path in the message and the original exception as the
     * cause.
     */
    public static void parseTransactionFile(File file_to_open, List<TransactionParameters> transaction_parameter_list) throws IOException {
        String file_text = null;
        try {
            file_text = readFile(file_to_open);
        } catch (FileNotFoundException e) {
            FileNotFoundException fnfe = new FileNotFoundException(String.format(
                    "Could not find the upload config file '%s'. It must be in the current working directory or passed in as the first argument.",
                    file_to_open.getAbsolutePath()));
            fnfe.initCause(e);
            throw fnfe;
        }

        // Settings are parsed before the transactions are verified, so global values are set even
        // if a transaction later fails.
        parseAndSetGlobalSettings(file_text);
        transaction_parameter_list.addAll(
                InputVerifier.getTransactionParameterList(parseTransactions(file_text)));
    }

    private static void parseAndSetGlobalSettings(String file_text) {
        Matcher settings_matcher = SETTINGS_PATTERN.matcher(file_text);

        Map<String, String> raw_input = new HashMap<String, String>();

        // Only the text before the first '{' is read. A repeated key keeps its last value.
        if (settings_matcher.find()) {
            String all_settings = settings_matcher.group(1).trim();
            for (String line : all_settings.split("\n")) {

                Matcher keyvalue_matcher = KEY_VALUE_PATTERN.matcher(line);

                // The pattern is anchored to the whole line, so this loop runs at most once per
                // line; lines that do not match are skipped silently.
                while (keyvalue_matcher.find()) {
                    String key = keyvalue_matcher.group(1).toLowerCase();
                    String value = keyvalue_matcher.group(2);
                    raw_input.put(key, value);
                }
            }

        }

        // Only these three keys are taken from the settings text; any other key there is ignored.
        String key_to_look_for =
                ConfigFileParameters.Destination.Https.customer_id.toString().toLowerCase();
        if (raw_input.containsKey(key_to_look_for)){
            _logger.debug(String.format("Setting global customer id to '%s'.", raw_input.get(key_to_look_for)));
            GlobalSettings.setCustomerId(raw_input.get(key_to_look_for));
        }

        key_to_look_for =
                ConfigFileParameters.Destination.Https.password.toString().toLowerCase();
        if (raw_input.containsKey(key_to_look_for)){
            _logger.debug("Setting global password.");
            GlobalSettings.setPassword(raw_input.get(key_to_look_for));
        }

        key_to_look_for =
                ConfigFileParameters.Destination.Https.base_url.toString().toLowerCase();
        if (raw_input.containsKey(key_to_look_for)){
            String new_baseurl = raw_input.get(key_to_look_for).trim();
            if (!new_baseurl.startsWith("https"))
                throw new IllegalArgumentException("Base url must start with 'https'.");

            _logger.debug(String.format("Setting global base url to '%s'.", new_baseurl));
            GlobalSettings.setBaseurl(new_baseurl);
        }
    }

    /**
     * Returns one map per brace block in file order. A block with no key lines gives an empty map,
     * which InputVerifier then rejects for lacking a data type.
     */
    private static List<Map<String, String>> parseTransactions(String file_text){
        Matcher transaction_matcher = TRANSACTION_PATTERN.matcher(file_text);

        List<Map<String, String>> raw_input_list =
                new ArrayList<Map<String, String>>();

        while (transaction_matcher.find()) {

            String transaction = transaction_matcher.group(1).trim();

            Map<String, String> raw_input = new HashMap<String, String>();

            for (String line : transaction.split("\n")) {

                Matcher keyvalue_matcher = KEY_VALUE_PATTERN.matcher(line);

                while (keyvalue_matcher.find()) {
                    String key = keyvalue_matcher.group(1).toLowerCase();
                    String value = keyvalue_matcher.group(2);
                    // A repeated key keeps its last value, as in the settings section.
                    raw_input.put(key, value);
                }
            }

            raw_input_list.add(raw_input);
        }
        return raw_input_list;
    }

    /**
     * We need our own file reader to make sure that we do not include byte order mark.
     *
     * @param file_to_open the file to open and read.
     * @return String with file contents.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    private static String readFile(File file_to_open) throws FileNotFoundException, IOException, UnsupportedEncodingException {
        // Closing br in the finally block also closes the reader and streams it wraps.
        FileInputStream fstream = new FileInputStream(file_to_open);

        //Setup to be able to read Utf-8 in file
        BOMInputStream is = new BOMInputStream(fstream);
        InputStreamReader in = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(in);

        String line;
        StringBuilder file_text = new StringBuilder(1024);

        try {
            while ((line = br.readLine()) != null) {
                // Trimming lets indented '#' lines count as comments and keeps stray spaces away
                // from the '^' and '$' anchors in KEY_VALUE_PATTERN; a '#' after text on a line is
                // not removed.
                line = line.trim();
                if (line.startsWith("#")) continue; // comment so skip it!
                if (line.length() == 0) continue; // empty line so skip it!
                // Lines are joined again with '\n' whatever their original endings were, which the
                // later splits on '\n' rely on.
                file_text.append(line).append("\n");
            }
        } finally {
            br.close();
        }
        return file_text.toString();
    }
}
