package oracle.dbtools.common.util;

import com.google.common.base.Splitter;

/**
 * Text helpers.
 */
public final class Text {

  private Text() {
  }

  /**
   * The comma-separated parts of the text, trimmed; empty parts are dropped.
   */
  public static Iterable<String> commaDelimited(String text) {
    return Splitter.on(',').trimResults().omitEmptyStrings().split(text);
  }
}
