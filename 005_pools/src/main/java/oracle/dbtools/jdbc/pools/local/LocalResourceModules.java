package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolFilter;

/**
 * The resource modules of local pool folders.
 */
public interface LocalResourceModules {
    JDBCPoolFilter filter(Path poolFolder);
}
