/*
 * SQLException subclass that builds Oracle-style "ORA-nnnnn: message" errors through static
 * factory methods, for the emulator package.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;
import java.text.MessageFormat;

class OracleEmulatorException extends SQLException {

    private static final long serialVersionUID = -926575465966256338L;
    
    
    private OracleEmulatorException(int errorCode, String message, Throwable cause) {
        // SQLState is left null, and the signed error code is kept as the vendor code.
        super(msg(errorCode, message), null, errorCode, cause);
    }
    
    private static String msg( int errorCode, String message ) {
        // The "00000" pattern pads to five digits without grouping separators, so -65011 renders as
        // "ORA-65011" and 2003 as "ORA-02003".
        return MessageFormat.format("ORA-{0,number,00000}: {1}", Math.abs(errorCode), message);
    }
    
    public static OracleEmulatorException containerDoesNotExist(String containerName) {
        // The vendor code stays negative here, while the message shows the absolute value.
        return new OracleEmulatorException(-65011, MessageFormat.format("Pluggable database {0} does not exist.", containerName), null);
    }
    
    public static OracleEmulatorException invalidUserEnvParameter() {
        return new OracleEmulatorException(2003, "invalid USERENV parameter", null);
    }

}
