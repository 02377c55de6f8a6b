/*
 * Pattern layout whose ignoresThrowable answer is configurable; log4j appenders write stack traces
 * themselves only while it returns true.
 */
package net.zalvezo.saas.dataexporter.log4j;

public class PatternLayout extends org.apache.log4j.PatternLayout
{
  private boolean output_stacktrace = true;

  public void setOutputStacktrace(boolean output_stacktrace)
  {
    this.output_stacktrace = output_stacktrace;
  }
  public boolean ignoresThrowable()
  {
    return output_stacktrace;
  }
}
