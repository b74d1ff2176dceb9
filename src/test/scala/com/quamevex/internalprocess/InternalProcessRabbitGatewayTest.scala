/*
 * Checks that createConnection opens a new, open broker connection on each call, so it needs a
 * reachable RabbitMQ broker.
 */
package com.quamevex.internalprocess

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InternalProcessRabbitGatewayTest {

  @Test def createConnectionOpensANewConnectionToTheBrokerOnEachCall(): Unit = {
    val first = InternalProcessMetaData.rabbitGateWay.createConnection()
    val second = InternalProcessMetaData.rabbitGateWay.createConnection()
    try {
      assertTrue(first.isOpen && second.isOpen)
      assertNotSame(first, second)
    } finally {
      // Closing in finally keeps both connections from staying open when an assertion fails.
      first.close()
      second.close()
    }
  }
}
