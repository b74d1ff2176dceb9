// Stand-in for the Smile host (com.iteration3.smile): only what the InternalProcess module calls.
package com.iteration3

import java.util.logging.Logger

package object smile {

  object appLogger {
    private val logger = Logger.getLogger("Smile")

    def info(message: String): Unit = logger.info(message)
    def warn(message: String): Unit = logger.warning(message)
    def error(message: String): Unit = logger.severe(message)
  }

  def error(message: String): Nothing = throw new RuntimeException(message)
}
