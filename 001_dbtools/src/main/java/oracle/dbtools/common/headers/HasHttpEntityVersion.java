package oracle.dbtools.common.headers;

/**
 * An object that carries an HTTP entity version.
 */
public interface HasHttpEntityVersion {

  HttpEntityVersion entityVersion();
}
