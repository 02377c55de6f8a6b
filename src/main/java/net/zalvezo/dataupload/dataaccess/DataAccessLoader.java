/*
 * Builds an IRetriever by reflection from a class name, using DBRetriever in the retrievers
 * package when no name is given and prefixing that package to any name without a dot.
 */
package net.zalvezo.dataupload.dataaccess;

public class DataAccessLoader
{
    private static final String DEFAULT_PACKAGE_RETRIEVER = "net.zalvezo.dataupload.dataaccess.retrievers.";
    private static final String DEFAULT_RETRIEVER = DEFAULT_PACKAGE_RETRIEVER + "DBRetriever";

    public static IRetriever getRetriever() throws Exception
    {
        return getRetriever(DEFAULT_RETRIEVER);
    }

    public static IRetriever getRetriever(String retrieverClass) throws Exception
    {
        IRetriever retriever = null;

        if (retrieverClass == null || retrieverClass.length() == 0)
        {
            retrieverClass = DEFAULT_RETRIEVER;
        }
        // A name with no dot is taken as relative to the retrievers package, so "FileRetriever"
        // resolves to net.zalvezo.dataupload.dataaccess.retrievers.FileRetriever.
        if (retrieverClass.indexOf(".") == -1)
        {
            retrieverClass = DEFAULT_PACKAGE_RETRIEVER + retrieverClass;
        }
        
        try
        {
            Class<?> c = Class.forName(retrieverClass);

            // The class needs an accessible no-argument constructor; a class that is not an
            // IRetriever fails this cast and ends in the "could not be created" branch.
            retriever = (IRetriever)c.newInstance();
        } 
        catch (ClassNotFoundException e)
        {
            throw new Exception("Retriever class " + retrieverClass + " not found.");
        }
        catch (Exception e) 
        {
            throw new Exception("Retriever class " + retrieverClass + " could not be created.");
        }
        
        return retriever;
    }
}
