/*
 * Enums that map short constant names to the upper-case key strings of a configuration file,
 * grouped by what the keys configure: the data itself, the source as file or SQL, and the
 * destination as file or HTTPS endpoint. Each enum stores its key text and returns it from
 * toString, so concatenating or formatting Source.SQL.query yields SOURCE_SQL_QUERY, while name()
 * still yields the lower-case constant name.
 */
package net.zalvezo.saas.dataexporter.config.typesandparameters;

public class ConfigFileParameters
{
  public static enum Data
  {
    type("DATA_TYPE"),
    number_of_columns("NUMBER_OF_COLUMNS");
    private String text;
    private Data(String text) { this.text = text; }
    @Override
    public String toString() { return this.text; }
  }
  public static class Source
  {
    public static enum File
    {
      name("SOURCE_FILE_NAME"),
      formatstring("SOURCE_FILE_FORMATSTRING");
      private String text;
      private File(String text) { this.text = text; }
      @Override
      public String toString() { return this.text; }
    }
    public static enum SQL
    {
      driver("SOURCE_SQL_DRIVER"),
      connectionstring("SOURCE_SQL_CONNECTIONSTRING"),
      query("SOURCE_SQL_QUERY");
      private String text;
      private SQL(String text) { this.text = text; }
      @Override
      public String toString() { return this.text; }
    }
  }
  public static class Destination
  {
    public static enum File
    {
      name("DESTINATION_FILE_NAME");
      private String text;
      private File(String text) { this.text = text; }
      @Override
      public String toString() { return this.text; }
    }
    public static enum Https
    {
      customer_id("CUSTOMER_ID"),
      password("PASSWORD"),
      base_url("BASE_URL");
      private String text;
      private Https(String text) { this.text = text; }
      @Override
      public String toString() { return this.text; }
    }
  }
}
