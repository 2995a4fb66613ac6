/*
 * Overloaded static close methods, one per resource type, do nothing on null and otherwise close
 * the resource, discarding any IOException or SQLException it throws. FormatTransformerMetis calls
 * them in finally blocks, so a failing close cannot replace an exception already propagating from
 * the try body. Java picks the overload by the argument's compile-time type, so a
 * PreparedStatement argument goes to the PreparedStatement version rather than the Statement one.
 */
package oracle.spatial.network.util;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * IOUtility - A utility class providing static methods to
 * close/release resources.  
 */

 public class IOUtility {
  /**
   * Closing a BufferedWriter flushes its buffer first, so a failed final write also surfaces here
   * and is discarded.
   */
  public static void close(BufferedWriter resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (IOException ex) {
      // ignore close errors
    }
  }

  public static void close(Connection resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (SQLException ex) {
      // ignore close errors
    }
  }

  public static void close(DataOutputStream resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (IOException ex) {
      // ignore close errors
    }
  }

  public static void close(FileWriter resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (IOException ex) {
      // ignore close errors
    }
  }

  public static void close(PreparedStatement resource) {
    try {
      if(resource != null) {
        resource.close();
      }
    } catch (SQLException ex) {
      // ignore close errors
    }
  }

  public static void close(RandomAccessFile resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (IOException ex) {
      // ignore close errors
    }
  }

  public static void close(Reader resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (IOException ex) {
      // ignore close errors
    }
  }

  public static void close(ResultSet resource) {
    try {
      if(resource != null) {
        resource.close();
        resource = null;
      }
    } catch (SQLException ex) {
      // ignore close errors
    }
  }

  /**
   * PrintWriter.close declares no checked exception and records I/O errors internally, so no try
   * block is needed.
   */
  public static void close(PrintWriter resource) {
    if(resource != null) { 
       resource.close();
       resource = null;
    }  
  }

  /**
   * Under JDBC rules, closing a Statement also closes its current ResultSet.
   */
  public static void close(Statement resource) {
    try {
      if(resource != null) {
        resource.close();
      }
    } catch (SQLException ex) {
      // ignore close errors
    }
  }
}
