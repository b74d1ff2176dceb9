/*
 * Runs the RequestMover processor in the live actor system. TimeToMove published on the event
 * stream moves a team's requests. consumeGeneric on consumers whose process always throws follows
 * the strategy handleException returns.
 */
package com.quamevex.internalprocess.processor.requestmover

import akka.actor.ActorRef
import com.iteration3.Smile
import com.iteration3.smile.Message
import com.iteration3.smile.domain.ProcessorEHStrategy
import com.quamevex.internalprocess.InternalProcessObject
import com.quamevex.internalprocess.TestDb._
import com.quamevex.internalprocess.message.TimeToMove
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.collection.mutable.ListBuffer
import scala.util.Try

class RequestMoverProcessorTest {

  private val processor = Smile.grab[RequestMoverProcessor]

  @BeforeEach def setUp(): Unit = clear()

  @Test def timeToMoveOnTheEventStreamMovesTheTeamsRequests(): Unit = {
    connect("Flow::Order", "TeamA")
    insert("slowLaneRequests", Seq(request("TeamA", 1, 1), request("TeamA", 2, 2)))
    // Without server mode, lifecycle.start would leave the processor down and nothing would move.
    Smile.isServerMode = true
    InternalProcessObject.lifecycle.start()
    try {
      Smile.actorSystem.akkaActorSystem.eventStream.publish(TimeToMove)
      // Both counts are checked together because the inserts land asynchronously.
      eventually(count("flowEntries") == 2 && count("slowLaneRequests") == 0)
    } finally {
      InternalProcessObject.lifecycle.stop()
      Smile.isServerMode = false
    }
  }

  /**
   * Records each retryCount passed to handleException and always answers with the given strategy.
   */
  class Failing(strategy: ProcessorEHStrategy) extends RequestMoverProcessor.Consumers {
    val retryCounts = ListBuffer.empty[Int]

    def process(message: TimeToMove.type): Unit = throw new IllegalStateException("failed")

    def handleException(message: Message, t: Throwable, retryCount: Int, sender: Option[ActorRef]): ProcessorEHStrategy = {
      retryCounts += retryCount
      strategy
    }
  }

  @Test def consumeGenericFollowsTheStrategyThatHandleExceptionReturns(): Unit = {
    val retrying = new Failing(ProcessorEHStrategy.Retry)
    retrying.consumeGeneric(TimeToMove, None)
    // Retry gives four calls, counts 0 to 3, so the message is tried four times in all.
    assertEquals(List(0, 1, 2, 3), retrying.retryCounts.toList)

    // The strategies act on the processor from the injector. Its actor before Restart is kept so
    // the new one can be told apart. Try covers actorRef throwing while the processor is briefly
    // stopped.
    val before = processor.start()
    new Failing(ProcessorEHStrategy.Restart).consumeGeneric(TimeToMove, None)
    eventually(Try(processor.actorRef).toOption.exists(_ != before))

    new Failing(ProcessorEHStrategy.Stop).consumeGeneric(TimeToMove, None)
    // Stop leaves the shared processor stopped for any later test.
    eventually(!processor.isStarted)
  }
}
