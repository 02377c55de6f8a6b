/*
 * Resolves the program's directories once, when the class loads, and looks up files relative to
 * them. The static block derives a common home, an instance home and a data directory from
 * environment settings, empties the temp directory below the data directory and configures logging
 * before the logger exists. Lookups of relative paths try the instance home first and then the
 * common home, with classpath resources as a last fallback for streams; data files resolve against
 * the data directory. createDataDir must run before anything is written there, since the temp
 * directory is deleted at load time and only recreated by it.
 */
package net.zalvezo.shared.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalvezo.labs.util.Environ;
import net.zalvezo.logger.LoggerFactory;
import net.zalvezo.logger.LoggerSetup;

import org.apache.log4j.Logger;

public class Directories
{
  private static final Logger _logger;

  private static final File _emark_loc;
  private static File _data_loc;
  private static File _instance_loc;
  private static final File _temp_loc;

  static
  {
    // A relative common home is made absolute against the working directory by getAbsoluteFile.
    String common_home_setting = Environ.getString("EMARK_COMMON_HOME", System.getProperty("user.dir", "."));
    _emark_loc = new File(common_home_setting).getAbsoluteFile();
    // Without its own setting the instance home reuses the common home setting.
    String instance_home_setting = Environ.getString("EMARK_INSTANCE_HOME", common_home_setting);
    File instance_home = new File(instance_home_setting);
    if (instance_home.isAbsolute())
    {
      _instance_loc = instance_home;
    }
    else
    {
      _instance_loc = new File(System.getProperty("user.dir", "."), instance_home_setting).getAbsoluteFile();
    }
    // EMARK_INSTANCE_DATA wins over EMARK_DATA_DIRECTORY, and with neither the name data is used;
    // a relative value sits under the instance home, so instance /opt/x gives /opt/x/data and temp
    // /opt/x/data/temp.
    String data_home_setting = Environ.getString("EMARK_INSTANCE_DATA", Environ.getString("EMARK_DATA_DIRECTORY", "data"));
    File data_home = new File(data_home_setting);
    if (data_home.isAbsolute())
    {
      _data_loc = data_home;
    }
    else
    {
      _data_loc = new File(_instance_loc, data_home_setting);
    }
    _temp_loc = new File(_data_loc, "temp");
    // Wipes the temp directory and all its contents when the class loads; it stays absent until
    // createDataDir recreates it.
    Directories.deleteDir(_temp_loc);
    File log4j_file = new File(_instance_loc, "log4j.properties");
    File logger_properties = null;
    // log4j.properties in the instance home takes precedence over the one in the common home; with
    // neither, LoggerSetup is not called.
    if (log4j_file.isFile())
    {
      logger_properties = log4j_file.getAbsoluteFile();
    }
    else
    {
      log4j_file = new File(_emark_loc, "log4j.properties");
      if (log4j_file.isFile())
      {
        logger_properties = log4j_file.getAbsoluteFile();
      }
    }
    if (logger_properties != null)
    {
      LoggerSetup.setupLogging(logger_properties);
    }
    // the logger is created only after logging has been configured
    _logger = LoggerFactory.getLogger(Directories.class);
  }

  private Directories()
  {
  }
  /**
   * Deletes depth first, children before their directory, and stops at the first failure,
   * returning false with the rest left in place. A plain file is deleted directly; a missing path
   * returns false because File.delete does.
   */
  public static boolean deleteDir(File dir)
  {
    if (dir.isDirectory())
    {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++)
      {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success)
        {
          return false;
        }
      }
    }
    return dir.delete();
  }

  public static File getInstanceLocation()
  {
    return _instance_loc;
  }

  public static File getEmarkLocation()
  {
    return _emark_loc;
  }

  public static File getDataLocation()
  {
    return _data_loc;
  }

  public static File getTempLocation()
  {
    return _temp_loc;
  }

  /**
   * Creates the data directory with any missing parents, then checks it is a readable, writable
   * directory, and creates temp inside it. Each failure is logged and thrown as IOException, so
   * the method either returns true or throws.
   */
  public static boolean createDataDir() throws IOException
  {
    File data_dir = getDataLocation();

    if (!data_dir.exists())
    {
      if (!data_dir.mkdirs())
      {
        String error_message = "Unable to create data directory: " + data_dir;
        _logger.error(String.format("General.createDataDir(): %s", error_message));
        throw new IOException(error_message);
      }
      else
      {
        _logger.info(String.format("General.createDataDir(): Created directory: %s", data_dir.getPath()));
      }
    }
    if (!data_dir.isDirectory())
    {
      String error_message = "Path is not a directory: " + data_dir;
      _logger.error(String.format("General.createDataDir(): %s", error_message));
      throw new IOException(error_message);
    }
    if (!data_dir.canRead())
    {
      String error_message = "No read access to data directory: " + data_dir;
      _logger.error(String.format("General.createDataDir(): %s", error_message));
      throw new IOException(error_message);
    }
    if (!data_dir.canWrite())
    {
      String error_message = "No write access to data directory: " + data_dir;
      _logger.error(String.format("General.createDataDir(): %s", error_message));
      throw new IOException(error_message);
    }
    if (!_temp_loc.exists())
    {
      // mkdir suffices here since the data directory was ensured above.
      if (!_temp_loc.mkdir())
      {
        String error_message = "Unable to create temp  directory: " + _temp_loc;
        _logger.error(String.format("General.createDataDir(): %s", error_message));
        throw new IOException(error_message);
      }
    }
    else if (!_temp_loc.isDirectory() || !_temp_loc.canWrite() || !_temp_loc.canRead())
    {
      String error_message = "Insufficient privileges in temp  directory: " + _temp_loc;
      _logger.error("General.createDataDir(): " + error_message);
      throw new IOException(error_message);
    }
    return true;
  }

  /**
   * Absolute paths come back unchanged. A relative path is taken from the instance home only if a
   * regular file exists there; otherwise the common-home path is returned without checking, so
   * conf/a.xml missing from the instance home yields the common home's conf/a.xml even if that
   * does not exist either.
   */
  public static File getResourceFile(File resource)
  {
    if (resource.isAbsolute())
    {
      _logger.debug(String.format("Returning path from absolute dir '%s'", resource.getPath()));
      return resource;
    }
    String path = resource.getPath();
    File file = new File(_instance_loc, path);
    if (file.isFile())
    {
      _logger.debug(String.format("Returning path from instance dir '%s' as '%s'", resource.getPath(), file.getAbsolutePath()));
      return file.getAbsoluteFile();
    }
    file = new File(_emark_loc, path);
    _logger.debug(String.format("Returning path from emark dir '%s' as '%s'", resource.getPath(), file.getAbsolutePath()));
    return file.getAbsoluteFile();
  }
  public static File getResourceFile(String resource)
  {
    return getResourceFile(new File(resource));
  }

  public static File getExistingResourceFile(File resource) throws FileNotFoundException
  {
    File file = getResourceFile(resource);
    // exists also accepts a directory at the returned path; for relative input the message names
    // both homes.
    if (!file.exists())
    {
      if (resource.isAbsolute())
      {
        String error_message = String.format("'%s' could not be found", resource.getAbsolutePath());
        _logger.warn(error_message);
        throw new FileNotFoundException(error_message);
      }
      else
      {
        String error_message = String.format("'%s' could not be found in '%s' or '%s'", resource, _instance_loc.getAbsolutePath(), _emark_loc.getAbsolutePath());
        _logger.warn(error_message);
        throw new FileNotFoundException(error_message);
      }
    }
    return file;
  }
  public static File getExistingResourceFile(String resource) throws FileNotFoundException
  {
    return getExistingResourceFile(new File(resource));
  }

  /**
   * Same order as getResourceFile, but the common-home file must be a regular file too, and after
   * it the system class loader's classpath is tried. The caller owns and must close the returned
   * stream.
   */
  public static InputStream getResourceStream(File resource) throws IOException
  {
    if (resource.isAbsolute())
    {
      _logger.debug(String.format("Returning stream from absolute dir '%s'", resource.getPath()));
      return new FileInputStream(resource);
    }
    String path = resource.getPath();
    File file = new File(_instance_loc, path);
    if (file.isFile())
    {
      _logger.debug(String.format("Returning stream from instance dir '%s' as '%s'", path, file.getAbsolutePath()));
      return new FileInputStream(file);
    }
    file = new File(_emark_loc, path);
    if (file.isFile())
    {
      _logger.debug(String.format("Returning stream from emark dir '%s' as '%s'", path, file.getAbsolutePath()));
      return new FileInputStream(file);
    }
    _logger.debug(String.format("Returning stream from resources '%s'", path));
    InputStream ret = ClassLoader.getSystemResourceAsStream(path);
    if (ret == null)
    {
      throw new IOException(String.format("Unable to open resource stream: '%s'", path));
    }
    return ret;
  }
  public static InputStream getResourceStream(String resource) throws IOException
  {

    return getResourceStream(new File(resource));
  }

  /**
   * Retrieves a list of files residing in the given resource directory
   * 
   * @param resource
   *          Path of a resource directory as specified on input
   * @return List of File objects containing absolute paths to the resource directory contents
   */
  public static List<File> listResources(File resource)
  {
    List<File> path_results = new ArrayList<>();
    // Only regular files directly inside the directory are listed, not subdirectories or their
    // contents; a path that is not a listable directory yields an empty list.
    if (resource.isAbsolute())
    {
      File[] files = resource.listFiles();
      if (files != null)
      {
        for (File file : files)
        {
          if (file.isFile())
          {
            path_results.add(new File(resource, file.getName()).getAbsoluteFile());
          }
        }
      }
      return path_results;
    }
    // Names found in the instance home shadow same-named files of the common home: instance a.txt
    // plus common a.txt and b.txt give the instance a.txt and the common b.txt, instance entries
    // first.
    Set<String> found = new HashSet<>();
    String path = resource.getPath();
    File file = new File(_instance_loc, path);
    if (file.isDirectory())
    {
      File[] files = file.listFiles();
      if (files != null)
      {
        for (File entry : files)
        {
          if (entry.isFile())
          {
            String filename = entry.getName();
            path_results.add(new File(file, filename).getAbsoluteFile());
            found.add(filename);
          }
        }
      }
    }
    file = new File(_emark_loc, path);
    if (file.isDirectory())
    {
      File[] files = file.listFiles();
      if (files != null)
      {
        for (File entry : files)
        {
          if (entry.isFile())
          {
            String filename = entry.getName();
            if (!found.contains(filename))
            {
              path_results.add(new File(file, filename).getAbsoluteFile());
            }
          }
        }
      }
    }
    return path_results;
  }

  /**
   * Retrieves a resource equal to the input file, but in the data directory
   * 
   * @param resource
   *          name of a data directory resource
   * @return File object containing an absolute path pointing to the given resource
   */
  public static File getDataFile(File resource)
  {
    if (resource.isAbsolute())
    {
      return resource;
    }
    return new File(_data_loc, resource.getPath()).getAbsoluteFile();
  }
  public static File getDataFile(String resource) throws IllegalArgumentException
  {
    // Null or empty names are rejected before any File is built.
    if (resource == null || resource.length() == 0)
    {
      throw new IllegalArgumentException("Emtpy file argument not allowed");
    }
    return getDataFile(new File(resource));
  }

  /**
   * Turns an absolute data path back into a relative one
   * 
   * @param resource
   *          absolute data file path to convert to a data directory relative one
   */
  public static File getPathRelativeData(File resource)
  {
    // _data_loc is always absolute, so it can be compared with the absolute form of resource; a
    // relative resource is first resolved against the working directory.
    String data_loc_path = _data_loc.getPath();
    String resource_path = resource.getAbsolutePath();
    // A path equal to the data directory maps to ".". A path not inside it is returned
    // unchanged.
    if (resource_path.equals(data_loc_path))
    {
      return new File(".");
    }
    else if (resource_path.startsWith(data_loc_path + File.separator))
    {
      return new File(resource_path.substring(data_loc_path.length() + File.separator.length()));
    }
    return resource;
  }
}
