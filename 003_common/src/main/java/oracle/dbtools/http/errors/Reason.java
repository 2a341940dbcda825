package oracle.dbtools.http.errors;

/**
 * A reason given with an HTTP error.
 */
public interface Reason {
}
