/*
 * Optional per-transaction destination values; TransactionParameters treats a null field as unset.
 */
package net.zalvezo.saas.dataexporter.config.typesandparameters;

public class DestinationParameters
{ 
  public String filename = null;
  public String customerid = null;
  public String password = null;
}
