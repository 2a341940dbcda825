package oracle.dbtools.conf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An object containing a reference to the configuration properties for use within
 * an application.
 *
 */
public class ConfigurationContext {
  
  /*====================================================================*/
  /* API Types                                                          */
  /*====================================================================*/
  public enum ConfigurationState {
    /**
     * The configuration is from a local source only.
     */
    LOCAL,
    /**
     * There is no configuration.
     */
    NONE,
    /**
     * The configuration is from a remote source.
     */
    REMOTE;
  }
  
  /**
   * Builder for {@link ConfigurationContext} instances
   */
  public static class Builder {
    
    /**
     * Instances come only from builder() or modify().
     */
    private Builder() {
      // Nothing to do here, prevent instantiation outside of ConfigurationContext.
    }
    
    /**
     * Creates a new {@link ConfigurationContext} using the settings of this {@link Builder}
     * 
     * @return The configuration object
     */
    public ConfigurationContext build() {
      return new ConfigurationContext(log, fileSystem, path, uri, wallet, new LinkedHashMap<>(overrides));
    }
    
    /**
     * Sets the file system.  If this is not set, the default file system is used
     * 
     * @param fileSystem The file system to use
     * @return This builder
     */
    public Builder fileSystem(FileSystem fileSystem) {
      // The file system is only used by path() to turn text into a Path. using(Path) later
      // replaces it with the path's own file system, or clears it for a null path.
      this.fileSystem = fileSystem;
      return this;
    }
    
    /**
     * Sets the log to use. If this is not set, the static fallback log is used.
     * 
     * @param log The log to use.
     * @return This builder
     */
    public Builder log(Log log) {
      this.log = log;
      return this;
    }
    
    /**
     * Adds the properties from the given map to the configuration properties.  If
     * properties which already exist are added again, their values are overridden
     * by the given value.
     * 
     * @param properties The properties to add
     * @return This builder
     */
    public Builder override(Map<String, String> properties) {
      // A name that is already present keeps its original position in the LinkedHashMap and only
      // its value changes.
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();
        override(name, value);
      }
      return this;
    }
    
    /**
     * Adds the given property to the configuration properties.  If the property already
     * exists, then its value is overridden by the given value
     * 
     * @param name The name of the property to place in the configuration properties
     * @param value The value of the property to place in the configuration properties
     * @return This builder
     */
    public Builder override(String name, String value) {
      overrides.put(name, value);
      return this;
    }
    
    /**
     * Removes any override for the property with the given name
     * 
     * @param name The name of the override to remove
     * @return This builder
     */
    public Builder removeOverride(String name) {
      overrides.remove(name);
      return this;
    }
    
    /**
     * Sets whether or the configuration source must be available in order to 
     * obtain configuration properties.
     * 
     * @param requireConfiguration A flag indicating whether or not the configuration source must be available
     * @return This builder
     */
    public Builder requireConfiguration(boolean requireConfiguration) {
      // False removes the flag rather than storing "false"; both read as not required.
      if (requireConfiguration) {
        return override(CONFIG_REQUIRED, Boolean.TRUE.toString());
      } else {
        return removeOverride(CONFIG_REQUIRED);
      }
    }
    
    /**
     * Sets the location to use for the configuration source
     * 
     * @param contextPath The context path for the application
     * @param props The properties to use
     * @return This builder
     * @throws ConfigurationNotSpecifiedException If the configuration source is required but not supplied
     */
    public Builder using(ContextPath contextPath, Map<String, String> props) throws ConfigurationNotSpecifiedException {
      // The given props are merged into overrides first and stay there, so every lookup below
      // reads the accumulated overrides. Source precedence is config.url, then config.dir, then a
      // uri or path already set on this builder. With none of these, it throws only when
      // config.required is "true".
      override(props);
      Map<String, String> properties = overrides;
      boolean configurationRequired = configurationRequired(properties);
      String cwdText = properties.get(CWD_PROP);
      String walletText = properties.get(CONFIG_WALLET_PROP);
      // A wallet that cannot be read is logged and skipped. Any wallet set earlier is kept, and
      // source resolution continues.
      if (walletText != null) {
        Path walletFolder = absolutePath(cwdText, walletText);
        try {
          Wallet wallet = Wallet.read(walletFolder);
          wallet(wallet);
        } catch (IOException e) {
          log.severe("Error accessing wallet located at: " + walletText);
          log.severe(e);
        }
      }
      
      String urlText = properties.get(CONFIG_URL_PROP);
      if (urlText != null) {
        // A URL naming an existing local folder becomes a path in using(URI), but it is not passed
        // through contextPath.resolve as config.dir is.
        URI uri = URIs.create(urlText);
        return using(uri);
      }
      String pathText = properties.get(CONFIG_DIR_PROP);
      if (pathText == null) {
        if (uri == null) {
          if (path == null) {
            if (configurationRequired) {
              throw new ConfigurationNotSpecifiedException(Version.INSTANCE);
            } else {
              
              // No configuration source given, continue without one
              return using((Path)null);
            }
          } else {
            // A path set earlier is made context specific in the same way as config.dir.
            Path contextSpecificPath = contextPath.resolve(path);
            return using(contextSpecificPath);
          }
        } else {
          return using(uri);
        }
      } else {
        // A relative config.dir resolves against user.dir when that property is given. An absolute
        // one ignores it.
        Path path = absolutePath(cwdText, pathText);
        Path contextSpecificPath = contextPath.resolve(path);
        return using(contextSpecificPath);
      }
    }
    
    /**
     * Sets the path to use for storing configuration properties
     * 
     * @param path The path to use
     * @return This builder
     */
    public Builder using(Path path) {
      // Setting a path clears the uri, so state() reports LOCAL. A null path leaves any uri in
      // place and drops the file system, so later text paths use the default file system.
      this.path = path;
      if (path == null) {
        fileSystem = null;
      } else {
        fileSystem = path.getFileSystem();
        uri = null;
      }
      return this;
    }
    
    /**
     * Sets the location to use for the configuration source
     * 
     * @param servletContext The servlet context for the application
     * @param properties The properties to use
     * @return This builder
     * @throws ConfigurationNotSpecifiedException If the configuration source is required but not supplied
     */
    public Builder using(ServletContext servletContext, Properties properties) throws ConfigurationNotSpecifiedException {
      Map<String, String> env = Maps.asMap(properties);
      Map<String, String> ctx = Maps.asMap(servletContext);
      Map<String, String> merged = Maps.merge(ctx, env);
      
      return using(servletContext.getContextPath(), merged);
    }
    
    /**
     * Sets the location to use for the configuration source
     * 
     * @param contextPath The context path for the application
     * @param properties The properties to use
     * @return This builder
     * @throws ConfigurationNotSpecifiedException If the configuration source is required but not supplied
     */
    public Builder using(String contextPath, Map<String, String> properties) throws ConfigurationNotSpecifiedException {
      ContextPath ctxPath = ContextPaths.instance().contextPath(contextPath);
      return using(ctxPath, properties);
    }
    
    /**
     * Sets the location to use for the configuration source
     * 
     * @param contextPath The context path for the application
     * @param properties The properties to use
     * @return This builder
     * @throws ConfigurationNotSpecifiedException If the configuration source is required but not supplied
     */
    public Builder using(String contextPath, Properties properties) throws ConfigurationNotSpecifiedException {
      Map<String, String> env = Maps.asMap(properties);
      return using(contextPath, env);
    }
    
    /**
     * Sets the uri to use for storing configuration properties
     * 
     * @param uri The uri to use
     * @return This builder
     */
    public Builder using(URI uri) {
      // A null uri changes nothing. A URI that names an existing directory is treated as a local
      // path; any other URI replaces the path.
      if (uri != null) {
        Path localFolder = isLocalFolder(uri);
        if (localFolder != null) {
          return using(localFolder);
        }
        this.uri = uri;
        this.path = null;
      }
      return this;
    }
    
    /**
     * Sets the wallet to use for obtaining configuration credentials
     * 
     * @param wallet The wallet to use
     * @return This builder
     */
    public Builder wallet(Wallet wallet) {
      this.wallet = wallet;
      return this;
    }
    
    /**
     * Without a cwd, the path is made absolute against the process working directory and links are
     * resolved. toRealPath fails for a path that does not exist, and then the path comes back as
     * given, possibly still relative. With a cwd, the path is only resolved and normalized,
     * without any check that it exists.
     */
    private Path absolutePath(String cwdText, String pathText) {
      if (cwdText == null) {
        Path path = path(pathText);
        try {
          Path absolutePath = path.toAbsolutePath().normalize().toRealPath();
          return absolutePath;
        } catch (IOException e) {
          // The path cannot be resolved to a real path, use it as given
          return path;
        }
      } else {
        Path cwd = path(cwdText);
        Path path = cwd.resolve(pathText).normalize();
        return path;
      }
    }
    
    private boolean configurationRequired(Map<String, String> properties) {
      String text = properties.get(CONFIG_REQUIRED);
      // Only a case-insensitive "true" counts. An absent flag or any other text means not
      // required.
      return text == null ? false : Boolean.valueOf(text);
    }
    
    /**
     * Returns null unless the URI has a file scheme, or no scheme and a path, and that path is an
     * existing directory. A null result makes the caller keep it as a remote URI.
     */
    private Path isLocalFolder(URI uri) {
      String scheme = uri.getScheme();
      String path = uri.getPath();
      if ("file".equalsIgnoreCase(scheme) || scheme == null && path != null) {
        Path folder = path(path);
        boolean isFolder = Files.isDirectory(folder);
        if (isFolder) {
          return folder;
        }
      }
      return null;
    }
    
    private Path path(String pathText) {
      // The file system set at the time of the call is used, so fileSystem(...) must come before
      // any using(...) that parses text.
      Path path = fileSystem == null ? Paths.get(pathText) : fileSystem.getPath(pathText);
      return path;
    }
    
    private FileSystem fileSystem = null;
    private Log log = FallbackLog.log();
    /**
     * Insertion order is kept so overrides pass on in the order they were given.
     */
    private final Map<String, String> overrides = new LinkedHashMap<String, String>();
    private Path path;
    private URI uri;
    private Wallet wallet;
  }
  
  /**
   * Configuration flag for whether or not the configuration information is required 
   */
  public static final String CONFIG_REQUIRED = "config.required";
  
  /**
   * Configuration directory property name.  Used to store the location of the 
   * file containing configuration properties 
   */
  public static final String CONFIG_DIR_PROP = "config.dir";
  
  /**
   * Configuration URL property.  Used to store the URI of a rest end point that 
   * can provide configuration properties
   */
  public static final String CONFIG_URL_PROP = "config.url";

  /**
   * Configuration wallet property.  Used to store the directory containing the wallet for 
   * configuration
   */
  public static final String CONFIG_WALLET_PROP = "config.wallet";
  
  /**
   * The name for the system property that is used to store the current working directory
   */
  private static final String CWD_PROP = "user.dir";
  
  /*====================================================================*/
  /* Fields                                                             */
  /*====================================================================*/
  /**
   * Lazily loads the configuration
   */
  private AtomicLoader<Configuration> conf;
  
  /**
   * The underlying file system used by the configuration context
   */
  private FileSystem fileSystem;
  
  /**
   * The folder to use for storing the global configuration properties
   */
  private final Path folder;
  
  /**
   * The log on which logging statements will be placed
   */
  private Log log;
  
  /**
   * A map of the properties to override the default configuration properties with
   */
  private Map<String, String> overrides;
  
  /**
   * A URI of the remote source which is to produce the configuration properties
   */
  private final URI uri;
  
  /**
   * The wallet to use to obtain authentication credentials for getting 
   * configuration properties
   */
  private Wallet wallet;
  
  /*====================================================================*/
  /* Constructor                                                        */
  /*====================================================================*/
  /**
   * Creates a new {@link ConfigurationContext} using the given log, file system, configuration folder and override properties
   * 
   * @param log The log where status and error messages are to be placed
   * @param fileSystem The file system where the configuration properties are to be stored
   * @param folder The location of the configuration properties
   * @param uri The URI of the remote configuration source
   * @param wallet The wallet used to obtain configuration credentials
   * @param overrides Properties whose values are to take precedence over any stored properties
   */
  private ConfigurationContext(Log log, FileSystem fileSystem, Path folder, URI uri, Wallet wallet, Map<String, String> overrides) {
    this.log = log;
    this.fileSystem = fileSystem;
    this.folder = folder;
    this.uri = uri;
    this.wallet = wallet;
    this.overrides = overrides;
    // Construction does no I/O; the configuration is created inside the loader's callable.
    this.conf = new AtomicLoader<>(new Callable<Configuration>() {
      
      @Override
      public Configuration call() throws IOException {
        // Source priority matches state(): remote URI, then local folder, then the overrides
        // alone.
        if (uri != null) {
          return new RemoteConfiguration(log, uri, wallet, overrides);
        }
        if (folder != null) {
          return new LocalConfiguration(log, folder, wallet, overrides);
        }
        return new ConfigurationMap(overrides);
      }
    });
  }
  
  /*====================================================================*/
  /* API Methods                                                        */
  /*====================================================================*/
  /**
   * Returns the folder location from which configuration properties will be loaded
   * 
   * @return The folder location, or null unspecified
   */
  public Path folder() {
    return folder;
  }
  
  /**
   * Returns the current value of the global settings configuration
   * 
   * @return the global settings
   * @throws IOException 
   *           If an error occurs reading from the global settings folder
   */
  public Configuration globalSettings() throws IOException {
    // A load failure that arrives as UnrecoverableException wrapping an IOException is unwrapped,
    // so callers see the declared exception. Any other cause is rethrown unchanged.
    try {
      return conf.get();
    } catch (UnrecoverableException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException)e.getCause();
      } else {
        throw e;
      }
    }
  }
  
  /**
   * Get a configuration builder using the current configuration properties
   * as the initial properties for the builder.
   * 
   * @return The configuration builder
   */
  public Builder modify() {
    // Order matters. using(folder) replaces the file system set just before with the folder's own,
    // or with null when there is no folder. using(uri) then clears the path only if the uri is
    // non-null. The overrides are copied into the new builder's map, so edits there do not reach
    // this context.
    return new Builder()
        .log(log)
        .fileSystem(fileSystem)
        .using(folder)
        .using(uri)
        .wallet(wallet)
        .override(overrides);
  }

  /**
   * Indicates whether the configuration is local, remote or none provided.
   * 
   * @return The {@link ConfigurationState state}
   */
  public ConfigurationState state() {
    // If both a uri and a folder are set, REMOTE wins, matching the loader's order.
    if (uri != null) {
      return ConfigurationState.REMOTE;
    }
    if (folder != null) {
      return ConfigurationState.LOCAL;
    } else {
      return ConfigurationState.NONE;
    }
  }
  
  /**
   * The URI of the settings
   * 
   * @return The URI, or null if not set
   */
  public URI uri() {
    return uri;
  }
  
  /**
   * The wallet for the settings
   * 
   * @return The wallet, or null if not set
   */
  public Wallet wallet() {
    return wallet;
  }
  
  /**
   * Creates a new {@link Builder}, which is used to construct a new instance
   * of the {@link ConfigurationContext} class.
   * 
   * @return A new builder object
   */
  public final static Builder builder() {
    return new Builder();
  }
}
