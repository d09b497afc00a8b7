/*
 * Backs up an H2 database to a SQL script file or restores one from such a script, chosen by the
 * first argument. Backup opens a JDBC connection and runs H2's SCRIPT TO command, while recover
 * passes the script to H2's RunScript. The process exits with status 0 on success and 1 on any
 * failure or bad usage.
 */
package COM.emc.nsr.asm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;

public class nsrauthcasm {

    public static final String backupArg = "backup" ;
    public static final String recoverArg = "recover" ;
    static final String JDBC_DRIVER = "org.h2.Driver";   

    public static void main(String args[])
    {
        // Exiting here when fewer than three arguments are given lets the branches below index
        // args[1] and args[2] without checks.
        if (args.length < 3 ) {
            System.err.println ("Usage:  [" + backupArg + "|" + recoverArg + "] <db> <script>") ;
            System.exit(1);
        }
        if (args[0].equals(backupArg)) {
            try {
                exportToSQL (args[1], args[2]);
                System.exit (0) ;
            }
            catch (Exception e) {
                e.printStackTrace(System.out) ;
                System.exit (1) ;
            }
        } else if (args[0].equals(recoverArg)) {
            try {
                // The password and charset are null, and false makes the run stop at the first
                // failing statement.
                RunScript.execute(args[1], "sa", null, args[2], null, false);
                System.exit (0) ;
            }
            catch (Exception e) {
                e.printStackTrace(System.out) ;
                System.exit (1) ;
            }
        } else {
            System.err.println ("Usage: " + args[0] + " [" + backupArg + "|" + recoverArg + "] <db> <script>") ;
            System.exit (1) ;
        }
     }

     public static void exportToSQL(String dbURL, String backupName) 
       throws SQLException, ClassNotFoundException {
        Connection conn = null;
        Statement stmt = null;
        Class.forName(JDBC_DRIVER); 
        // AUTO_SERVER=TRUE lets this connection attach even while another process has the database
        // open.
        dbURL = dbURL.concat(";AUTO_SERVER=TRUE");
        conn = DriverManager.getConnection(dbURL, "sa", null);
        try {
            stmt = conn.createStatement();
            // quotes in the file name are doubled so they stay inside the SQL string literal
            String sql = "SCRIPT TO '" + String.valueOf(backupName).replace("'", "''") + "'";
            // For example, the name O'Brien.sql becomes SCRIPT TO 'O''Brien.sql'.
            stmt.executeQuery(sql) ;
        } finally {
            // The statement is closed before the connection, and both are closed even when the
            // query throws.
            if(stmt!=null) {
                stmt.close();
            }
            if(conn!=null) {
                conn.close();
            }
        }
    }
}
