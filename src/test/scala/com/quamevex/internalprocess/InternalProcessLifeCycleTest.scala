/*
 * Checks the InternalProcess lifecycle. start brings up the RequestMover processor and the
 * Every10Mins timer only in server mode, and only when a part's run flag is not false. stop takes
 * both down. A timer tick publishes TimeToMove on the Akka event stream. The processor and timer
 * come from the injector once per test instance, and server mode is a global flag, so every test
 * resets it afterwards.
 */
package com.quamevex.internalprocess

import akka.actor.{Actor, Props}
import com.google.inject.Key
import com.google.inject.name.Names
import com.iteration3.Smile
import com.iteration3.smile.domain.Processor
import com.quamevex.internalprocess.message.TimeToMove
import com.quamevex.internalprocess.processor.requestmover.RequestMoverProcessor
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

class InternalProcessLifeCycleTest {

  private val lifecycle = InternalProcessObject.lifecycle
  private val processor = Smile.grab[RequestMoverProcessor]
  private val timer = Smile.grab[Every10MinsTimer]

  /**
   * Invalidating the Typesafe Config caches makes the next ConfigFactory.load see the new system
   * property. Without it, the cached config would keep the old flag.
   */
  private def setRun(key: String, run: Boolean): Unit = {
    System.setProperty(s"InternalProcess.$key.run", run.toString)
    ConfigFactory.invalidateCaches()
  }

  /**
   * Drops the whole database, which also opens it on first use.
   */
  @BeforeEach def setUp(): Unit = {
    TestDb.clear()
    Smile.isServerMode = true
  }

  /**
   * Clears both flags and leaves client mode, so later tests start from the defaults.
   */
  @AfterEach def tearDown(): Unit = {
    System.clearProperty("InternalProcess.processor.RequestMover.run")
    System.clearProperty("InternalProcess.timer.Every10Mins.run")
    ConfigFactory.invalidateCaches()
    Smile.isServerMode = false
  }

  @Test def serverStartBringsUpTheProcessorAndTimerAndStopTakesThemDown(): Unit = {
    // The named binding, grab and the metadata map must all give one instance. Otherwise start and
    // the checks below would act on different processors.
    val named = Smile.injector.getInstance(Key.get(classOf[Processor], Names.named("Processor::InternalProcess::RequestMover")))
    assertSame(processor, named)
    assertSame(processor, InternalProcessMetaData.processorMap("RequestMover"))

    lifecycle.start()
    assertTrue(processor.isStarted)
    assertTrue(timer.isStarted)
    // Starting a processor that is already started returns its existing actor rather than a new
    // one.
    assertSame(processor.actorRef, processor.start())

    lifecycle.stop()
    assertFalse(processor.isStarted)
    assertFalse(timer.isStarted)
    assertThrows(classOf[RuntimeException], () => processor.actorRef)
  }

  /**
   * Three cases run in turn, each start paired with a stop, so each begins from stopped parts.
   * With the RequestMover flag false, only the timer starts. With the timer flag false, only the
   * processor starts. In client mode, neither starts even with both flags true.
   */
  @Test def runFlagsAndClientModeLeaveThePartsAlone(): Unit = {
    setRun("processor.RequestMover", run = false)
    lifecycle.start()
    assertFalse(processor.isStarted)
    assertTrue(timer.isStarted)
    lifecycle.stop()
    assertFalse(timer.isStarted)

    setRun("processor.RequestMover", run = true)
    setRun("timer.Every10Mins", run = false)
    lifecycle.start()
    assertTrue(processor.isStarted)
    assertFalse(timer.isStarted)
    lifecycle.stop()
    assertFalse(processor.isStarted)

    setRun("timer.Every10Mins", run = true)
    Smile.isServerMode = false
    lifecycle.start()
    assertFalse(processor.isStarted || timer.isStarted)
    lifecycle.stop()
  }

  @Test def aTimerTickPublishesTimeToMoveUntilStopped(): Unit = {
    val system = Smile.actorSystem.akkaActorSystem
    val seen = new LinkedBlockingQueue[Any]
    // Every message the subscriber receives goes into a blocking queue, so the test thread can
    // wait for it.
    val subscriber = system.actorOf(Props(new Actor { def receive: Receive = { case m => seen.put(m) } }))
    // Subscribing to the class of the TimeToMove object limits delivery to that message.
    system.eventStream.subscribe(subscriber, TimeToMove.getClass)
    // tick is called directly instead of waiting for the scheduler's interval. poll gives null
    // after 5 seconds with no message, which fails the equality check.
    try {
      lifecycle.start()
      timer.tick()
      assertEquals(TimeToMove, seen.poll(5, TimeUnit.SECONDS))
      lifecycle.stop()
      assertFalse(timer.isStarted)
    } finally system.stop(subscriber)
  }
}
