/*
 * Data kinds the exporter handles, each with the column count range its data may have. The
 * one-argument constructor sets both bounds to the same value, so ssodata allows exactly 2 while
 * transactiondata allows 2 to 3.
 */
package net.zalvezo.saas.dataexporter.config.typesandparameters;

public enum DataType
{
  transactiondata(2, 3),
  ssodata(2),
  lpodata(2),
  productdata(-1),
  categorydata(2),
  categorynamesdata(2),
  validdata(1);

  private int min_number_of_columns;
  private int max_number_of_columns;
  private DataType(int number_of_columns)
  {
    this(number_of_columns, number_of_columns);
  }
  private DataType(int min_columns, int max_columns)
  {
    min_number_of_columns = min_columns;
    max_number_of_columns = max_columns;
  }
  public int getMinNumberOfColumns() { return min_number_of_columns; }
  public int getMaxNumberOfColumns() { return max_number_of_columns; }
}
