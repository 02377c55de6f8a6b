/*
 * Bundles the settings of one export transaction: its data type, retriever connection, destination
 * values and expected column count. The destination getters prefer the per-transaction
 * DestinationParameters and, when the fallback flag is on, fall back to GlobalSettings, otherwise
 * returning null.
 */
package net.zalvezo.saas.dataexporter.config.typesandparameters;

import net.zalvezo.saas.dataexporter.config.GlobalSettings;

public class TransactionParameters
{
  private DataType _datatype;
  private RetrieverConnectionParameters _retriever_connection_parameters;
  private DestinationParameters _destination_parameters;

  private int _number_of_data_columns;
  private boolean _use_global_fallback;

  public TransactionParameters()
  {
    // Falls back to global settings by default.
    this(true);
  }
  public TransactionParameters(boolean use_global_fallback)
  {
    // -1 marks a column count that has not been set.
    _number_of_data_columns = -1;
    _use_global_fallback = use_global_fallback;
  }

  public void setNumberOfDataColumns(int number_of_columns)
  {
    _number_of_data_columns = number_of_columns;
  }
  public int getNumberOfDataColumns()
  {
    return _number_of_data_columns;
  }

  public void setDataType(DataType type)
  {
    _datatype = type;
  }
  public DataType getDataType()
  {
    return _datatype;
  }

  public void setRetrieverConnectionParameters(RetrieverConnectionParameters params)
  {
    _retriever_connection_parameters = params;
  }
  public RetrieverConnectionParameters getRetrieverConnectionParameters()
  {
    return _retriever_connection_parameters;
  }

  public void setDestinationParameters(DestinationParameters params)
  {
    _destination_parameters = params;
  }
  /**
   * Returns the transaction's own filename if set; with no DestinationParameters or a null
   * filename it returns the GlobalSettings value when fallback is on, else null. getCustomerId and
   * getPassword follow the same order.
   */
  public String getDestinationFileName()
  {
    if (_destination_parameters != null && _destination_parameters.filename != null)
    {
      return _destination_parameters.filename;
    }
    else if (_use_global_fallback)
    {
      return GlobalSettings.getDestinationFilename();
    }
    else
    {
      return null;
    }
  }
  public String getCustomerId()
  {
    if (_destination_parameters != null && _destination_parameters.customerid != null)
    {
      return _destination_parameters.customerid;
    }
    else if (_use_global_fallback)
    {
      return GlobalSettings.getCustomerId();
    }
    else
    {
      return null;
    }
  }
  public String getPassword()
  {
    if (_destination_parameters != null && _destination_parameters.password != null)
    {
      return _destination_parameters.password;
    }
    else if (_use_global_fallback)
    {
      return GlobalSettings.getPassword();
    }
    else
    {
      return null;
    }
  }

  /**
   * Always read from GlobalSettings, whatever the fallback flag, since no per-transaction URL is
   * stored.
   */
  public String getDestinationUrl()
  {
    return GlobalSettings.getBaseurl();
  }
}
