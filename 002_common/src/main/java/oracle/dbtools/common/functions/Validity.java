package oracle.dbtools.common.functions;

public enum Validity {
  VALID, NOT_PRESENT, INVALID;

  /**
   * Only VALID counts as valid; NOT_PRESENT and INVALID both count as not valid.
   */
  public boolean isValid() {
    return this == VALID;
  }

  public boolean isNotValid() {
    return this != VALID;
  }
}
