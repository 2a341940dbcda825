package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.wallet.Wallet;

/**
 * Reads the wallets of folders.
 */
public class Wallets {

  /**
   * @return The wallet of the folder's cwallet.sso, null when there is none
   */
  public Wallet read(Path folder) throws IOException {
    if (!Files.isRegularFile(folder.resolve(Wallet.AUTOLOGIN_WALLET_NAME))) {
      return null;
    }
    return Wallet.read(folder);
  }
}
