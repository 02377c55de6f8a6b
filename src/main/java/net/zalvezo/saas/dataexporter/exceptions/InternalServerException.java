/*
 * Subclass of Commons HttpClient's HttpException that only passes a message to its parent
 * constructor.
 */
package net.zalvezo.saas.dataexporter.exceptions;

import org.apache.commons.httpclient.HttpException;

public class InternalServerException extends HttpException
{
  private static final long serialVersionUID = 8078981099989090727L;

  public InternalServerException(String message)
  {
    super(message);
  }
}
