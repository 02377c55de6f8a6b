/*
 * Uploads written bytes to the destination URL as a series of HTTP POST requests. Single bytes
 * collect in a fixed buffer and go out as a numbered part when the buffer is full or flushed;
 * array writes flush the buffer and post their slice as its own part. Every request carries the
 * same headers built from the TransactionParameters, and close sends a last empty request with the
 * total byte count, so it must follow all writes.
 */
package net.zalvezo.saas.dataexporter.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.zalvezo.saas.dataexporter.AvailDataExporter;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

public class HttpsOutputStream extends OutputStream
{
  private static final Logger _logger = Logger.getLogger(HttpsOutputStream.class);
  /**
   * One mebibyte, so the single-byte path posts parts of up to 1048576 bytes.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

  private final byte[] _buffer;
  private final HttpClient client;
  private final String _url;
  private final Map<String, String> _parameter_map;
  private boolean _final_transaction = false;

  private int _count = 0;
  private int _partindex = 0;
  private int _total_size = 0;

  public HttpsOutputStream(HttpClient client, TransactionParameters params, boolean final_transaction)
  {
    this(client, params, final_transaction, DEFAULT_BUFFER_SIZE);
  }
  public HttpsOutputStream(HttpClient client, TransactionParameters params, boolean final_transaction, int buffersize)
  {
    this.client = client;

    _url = params.getDestinationUrl();
    _buffer = new byte[buffersize];

    _parameter_map = new HashMap<String, String>();
    _parameter_map.put("datatype", params.getDataType().toString());
    _parameter_map.put("timestamp", String.valueOf(AvailDataExporter.getStartTime()));
    _parameter_map.put("customer_id", params.getCustomerId());
    _parameter_map.put("password", params.getPassword());

    _final_transaction = final_transaction;
  }

  /**
   * Copies the slice into an exact-length array, because the request body is built from the whole
   * array.
   */
  private void postAway(byte[] buffer, int offset, int len, boolean lastpart) throws IOException
  {
    byte[] part = new byte[len];
    System.arraycopy(buffer, offset, part, 0, len);
    postAway(part, lastpart);
  }
  private void postAway(byte[] buffer, boolean lastpart) throws IOException
  {
    // A fresh copy per request keeps the part or total_length entry out of the shared headers.
    Map<String, String> parameter_map = new HashMap<String, String>(_parameter_map);
    // Non-final requests take the next part number; the closing one instead gets the byte total,
    // which covers every part since its own body is empty.
    if (!lastpart)
    {
      parameter_map.put("part", String.valueOf(_partindex++));
    }
    else
    {
      parameter_map.put("total_length", String.valueOf(_total_size));
      if (_final_transaction)
      {
        parameter_map.put("final_transaction", "true");
      }
    }
    PostMethod post = getNewPostMethod(parameter_map);
    post.setDoAuthentication(true);
    try
    {
      post.setRequestEntity(new ByteArrayRequestEntity(buffer));
      client.executeMethod(post);
      // The size is counted once executeMethod returns, before the status is checked.
      _total_size += buffer.length;
      _logger.trace("Total bytes posted: " + _total_size);
      if (post.getStatusCode() == HttpStatus.SC_OK)
      {
        _logger.trace(post.getResponseBodyAsString());
      }
      else
      {
        String error_message = String.format("Post failure. Status: '%s' MessageBody: '%s' ", post.getStatusLine(), post.getResponseBodyAsString());
        _logger.error(error_message);
        AvailDataExporter.throwError(post.getStatusCode(), error_message);
      }
    }
    finally
    {
      post.releaseConnection();
    }
  }
  private PostMethod getNewPostMethod(Map<String, String> parameter_map)
  {
    PostMethod post = new PostMethod(_url);
    HttpMethodParams httpparams = post.getParams();
    // Up to three retries, without resending a request that was already fully sent.
    httpparams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
    for (Entry<String, String> entry : parameter_map.entrySet())
    {
      // Parameters go out as request headers, not in the body.
      post.addRequestHeader(entry.getKey(), entry.getValue());
      // keep the password out of the log
      String logged_value = "password".equals(entry.getKey()) ? "****" : entry.getValue();
      _logger.trace(String.format("Adding {'%s', '%s'} to request header.", entry.getKey(), logged_value));
    }
    return post;
  }

  @Override
  public synchronized void write(int b) throws IOException
  {
    // The full buffer is posted only when one more byte arrives. With a 4-byte buffer, ten single
    // writes post part 0 on the 5th write and part 1 on the 9th; close posts the last 2 bytes as
    // part 2, then a request with total_length 10.
    if (_count >= _buffer.length)
    {
      postAway(_buffer, false);
      _count = 0;
    }
    _buffer[_count++] = (byte) b;
  }
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    if (b == null)
    {
      throw new NullPointerException();
    }
    else if ((off < 0) || (off > b.length) || (len < 0)
        || ((off + len) > b.length) || ((off + len) < 0))
    {
      throw new IndexOutOfBoundsException();
    }
    else if (len == 0)
    {
      return;
    }
    else
    {
      // Flushing first keeps the byte order: buffered single bytes are posted before this slice.
      flush();
      postAway(b, off, len, false);
    }
  }
  @Override
  public synchronized void flush() throws IOException
  {
    if (_count > 0)
    {
      postAway(_buffer, 0, _count, false);
      _count = 0;
    }
  }
  @Override
  public synchronized void close() throws IOException
  {
    flush();
    postAway(new byte[0], true);
    _count = 0;
  }
}
