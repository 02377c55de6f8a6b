package net.zalvezo.dataupload.dataaccess;

/**
 * Defines the interface for an UploadLogger.
 */
public interface UploadLogger 
{
    public void error(String format, Object... args);

    public void error(String message);

    /**
     * Add a warning during processing.
     *
     * @param format format-string, to be passed to String.format, together with {@code args}.
     * @param args arguments, to be passed to String.format, along with {@code format}.
     */
    public void warning(String format, Object... args);

    public void warning(String message);
    
    /**
     * Counts repeated identical messages instead of logging each one; Retriever reports one entry
     * per distinct message with its count.
     */
    public void warningEvent(String message);
}
