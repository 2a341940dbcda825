// Stand-in for the TNS helper: parses a tnsnames.ora file (`alias = (DESCRIPTION=...)` entries spanning lines,
// `#` comments) into entries, each description with its whitespace dropped around ( ) = and collapsed elsewhere.
package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TNSHelper {

  private static final Pattern ALIAS = Pattern.compile("\\s*([^\\s=()]+)\\s*=\\s*(?=\\()");

  public static List<TCPTNSEntry> parseTnsFile(File tnsnamesOra) throws IOException {
    String text = Files.readString(tnsnamesOra.toPath()).replaceAll("#[^\\r\\n]*", "");
    List<TCPTNSEntry> entries = new ArrayList<>();
    Matcher alias = ALIAS.matcher(text);
    int at = 0;
    while (!text.substring(at).isBlank()) {
      if (!alias.region(at, text.length()).lookingAt()) {
        throw new IOException("Malformed entry in " + tnsnamesOra + " at offset " + at);
      }
      int start = alias.end(), depth = 0;
      at = start;
      do {
        if (at == text.length()) {
          throw new IOException("Unbalanced parentheses in " + tnsnamesOra + " for " + alias.group(1));
        }
        char c = text.charAt(at++);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      } while (depth > 0);
      String description = text.substring(start, at).replaceAll("\\s*([()=])\\s*", "$1").replaceAll("\\s+", " ");
      entries.add(new TCPTNSEntry(alias.group(1), description));
    }
    return entries;
  }
}
