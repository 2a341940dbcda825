/*
 * Wraps a pool's configuration map and replaces db.password with a value derived from a wallet
 * password, when the wallet has one for the host:port/service alias and db.username. The
 * substitution happens once, in the constructor. Afterwards get and propertyNames only delegate to
 * the configuration built there.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Configuration for a local connection pool. The db.password property is
 * replaced with the obfuscated password from the wallet, if the wallet holds
 * one for the pool's connect string and user.
 */
class LocalPoolConfiguration extends ConfigurationBase implements Configuration {

    /**
     * Set once in the constructor: either the input map itself or a copy of it with db.password
     * set.
     */
    private final Configuration conf;

    public LocalPoolConfiguration(ConfigurationMap conf, Wallet wallet) {
        this.conf = withObsfuscatedPassword(conf, wallet);
    }

    @Override
    public String get(String name) {
        return conf.get(name);
    }

    @Override
    public Iterable<String> propertyNames() {
        return conf.propertyNames();
    }

    /**
     * Example: db.hostname "h", no db.port and db.servicename "s" give "h:1521/s". A missing
     * hostname or service name yields null, which skips the wallet lookup.
     */
    private static String connectStringAlias(Configuration conf) {
        String host = conf.get("db.hostname");
        String port = conf.get("db.port", "1521");
        String serviceName = conf.get("db.servicename");
        if (host != null 
                && port != null 
                && serviceName != null) {
            return host + ":" + port + "/" + serviceName;
        }
        return null;
    }

    /**
     * Each failure path returns the existing map unchanged, so any db.password already configured
     * stays in force: no wallet, no alias, no user, no wallet password, or a WalletException.
     */
    private static ConfigurationMap withObsfuscatedPassword(ConfigurationMap existing, Wallet wallet) {
        if (wallet != null) {
            String connectStringAlias = connectStringAlias(existing);
            if (connectStringAlias != null) {
                String user = existing.get("db.username");
                if (user != null) {
                    try {
                        char[] clearText = wallet.getPassword(connectStringAlias, user);
                        // Only a non-null wallet password reaches Passwords.goingOut. A null from
                        // either step falls back to existing.
                        String obsfuscated = clearText == null ? null : Passwords.goingOut(clearText);
                        if (obsfuscated == null) {
                            return existing;
                        }
                        ConfigurationMap.Builder conf = existing.modify();
                        // The derived value is stored with an "@" prefix. The other entries come
                        // from the builder returned by existing.modify().
                        conf.add("db.password", "@" + obsfuscated);
                        return conf.build();
                    } catch (WalletException e) {
                        return existing;
                    }
                }
            }
        }
        return existing;
    }

}
