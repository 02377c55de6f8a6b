/*
 * Keeps process-wide static upload settings shared by all callers: a base URL with a built-in
 * default, and a customer id and password that stay null until set.
 */
package net.zalvezo.saas.dataexporter.config;

public class GlobalSettings {

    private static String _baseurl = "https://upload.vendor.example/2009-02-25/upload";
    private static String _customerid;
    private static String _password;
    private static String _destination_file_name;

    /**
     * No check here; TransactionFileParser rejects base urls not starting with https before
     * calling this.
     */
    public static void setBaseurl(String url) {
        _baseurl = url;
    }

    public static String getBaseurl() {
        return _baseurl;
    }

    public static void setCustomerId(String s) {
        _customerid = s;
    }

    public static String getCustomerId() {
        return _customerid;
    }

    public static void setPassword(String password) {
        _password = password;
    }

    public static String getPassword() {
        return _password;
    }

    public static String getDestinationFilename() {
        return _destination_file_name;
    }
}
