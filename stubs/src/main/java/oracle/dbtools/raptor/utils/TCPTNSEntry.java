// Stand-in for the TNS helper's entry: one alias of a tnsnames.ora file with its connect descriptor.
package oracle.dbtools.raptor.utils;

public class TCPTNSEntry {

  private final String name;

  private final String description;

  TCPTNSEntry(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getJDBCUrl() {
    return "jdbc:oracle:thin:@" + description;
  }
}
