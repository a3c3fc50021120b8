// Stand-in for the database client's ExceptionHandler.
package com.galvitor.db.exceptions;

import java.io.IOException;

public class ExceptionHandler {

  /** Wraps an I/O failure of the client into an unchecked one, with a message. */
  public static RuntimeException handle(IOException e, String msg) {
    return new RuntimeException(msg, e);
  }
}
