package oracle.dbtools.conf;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Wraps a configuration with an HTTP entity version. Every Configuration method forwards to the
 * delegate, so reads reflect the delegate as it is when called.
 */
public class VersionedConfiguration implements Configuration, HasHttpEntityVersion {
  
  /*====================================================================*/
  /* Fields                                                             */
  /*====================================================================*/
  /**
   * A delegate which performs all of the actual work
   */
  private final Configuration delegate;
  
  /**
   * The entity version of the base configuration 
   */
  private final HttpEntityVersion entityVersion;
  
  /*====================================================================*/
  /* Constructor                                                        */
  /*====================================================================*/
  
  /**
   * Creates a new {@link VersionedConfiguration} with the given base configuration 
   * and entity version.  Properties are retrieved from the given delegate.
   * 
   * @param base The base configuration
   * @param entityVersion The entity version of the given base configuration
   */
  public VersionedConfiguration(Configuration base, HttpEntityVersion entityVersion) {
    this.delegate = base;
    this.entityVersion = entityVersion;
  }

  
  @Override
  public HttpEntityVersion entityVersion() {
    return entityVersion;
  }

  @Override
  public String get(String name) {
    return delegate.get(name);
  }

  @Override
  public String get(String name, String defaultValue) {
    return delegate.get(name, defaultValue);
  }

  @Override
  public String getPassword(String name) {
    return delegate.getPassword(name);
  }

  @Override
  public Iterable<String> propertyNames() {
    return delegate.propertyNames();
  }

  /**
   * Only toString is forwarded. equals and hashCode are not, so two wrappers compare by identity
   * even over equal delegates.
   */
  @Override
  public String toString() {
    return delegate.toString();
  }
}
