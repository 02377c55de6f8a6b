/*
 * Plain holder of four retriever connection strings, each null until assigned.
 */
package net.zalvezo.saas.dataexporter.config.typesandparameters;

public class RetrieverConnectionParameters
{ 
  public String data_retriever = null;
  public String connection_data = null;
  public String data_source = null;
  public String optional_data_source = null;
}
