// Stand-in for the Smile host (com.iteration3.smile): only what the InternalProcess module calls.
package com.iteration3

package object smile {

  /** Writes to standard error, which stays open while the JVM's shutdown hooks run. */
  object appLogger {
    private def log(level: String, message: String): Unit = System.err.println(s"[$level] $message")

    def info(message: String): Unit = log("INFO", message)
    def warn(message: String): Unit = log("WARN", message)
    def error(message: String): Unit = log("ERROR", message)
  }

  def error(message: String): Nothing = throw new RuntimeException(message)
}
