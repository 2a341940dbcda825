package oracle.dbtools.common.wallet;

import java.io.IOException;

/**
 * A wallet could not be read or edited.
 */
public class WalletException extends IOException {

  private static final long serialVersionUID = 1L;

  public WalletException(final Throwable cause) {
    super(cause);
  }
}
