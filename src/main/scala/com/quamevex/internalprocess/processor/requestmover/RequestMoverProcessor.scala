package com.quamevex.internalprocess.processor.requestmover

import akka.actor.{Actor, ActorRef, Props}
import akka.pattern.gracefulStop
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import com.iteration3.Smile
import com.iteration3.smile._
import com.iteration3.smile.actor.ActorDiagnostics
import com.iteration3.smile.domain.{EventConsumers, Processor, ProcessorEHStrategy}
import com.iteration3.smile.flow.{DoTask, StartedTaskList}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Try, Success, Failure}

import com.quamevex.internalprocess._
import com.quamevex.internalprocess.message._

// -----------------------------------------------------------------------------------------
object RequestMoverProcessor {

  val actorName = "processor-InternalProcess-RequestMover"

  val fqName = "InternalProcess::RequestMover"

  /**
   * Read once, on first use. It defaults to 3 when the key is absent.
   */
  lazy val MAX_RETRY_COUNT: Int = InternalProcessObject.conf.getInt("processor.RequestMover.maxRetryCount").getOrElse(3)

  trait Consumers extends EventConsumers {

    private var _theContext: akka.actor.ActorContext = _

    /**
     * Fails until preStart(context) has run, so it is unusable before the actor has started.
     */
    def context = Option(_theContext).getOrElse(sys.error(s"processor ${processor.fqName} is not started or super prestart is not called while overriding prestart"))

    final def preStart(context: akka.actor.ActorContext) = {
      _theContext = context
      preStart()
    }
    /** Called on the processor actor startup.
      */
    def preStart(): Unit = {}

    /** Called on the processor actor shutdown.
    */
    def postStop(): Unit = {}

    /** @return the default Processor that this Consumers implements.
    */
    def processor: Processor = Smile.grab[RequestMoverProcessor]

    /** Passes a message to the right consume method.
        If an exception is raised it is passed to handleException.
        @param message a message
        @param sender dispatcher of the actor send receive method
    */
    def consumeGeneric(message: Message, sender: Option[ActorRef]): Unit = consumeGeneric(message, -1, sender)

    /** Called when an exception is raised while processing an event.
        @param message the message that caused the exception
        @param t the exception
        @param retryCount number of retries on this message including this one
        @param sender dispatcher of the actor send receive method
        @return the strategy to handle this exception
    */
    def handleException(message: Message, t: Throwable, retryCount: Int, sender: Option[ActorRef]): ProcessorEHStrategy

    /** Maps an exception that is raised within a client call.
        By default the exception is returned unchanged.
        @param message the message that was being handled
        @param t the exception
        @return the exception to report
    */
    def clientException(message: Message, t: Throwable): Throwable = t

    /** Passes a message to the right consume method.
        If an exception is raised it is passed to handleException.
        @param message a message
        @param retryCount number of this retry
        @param sender dispatcher of the actor send receive method
    */
    def consumeGeneric(message: Message, retryCount: Int, sender: Option[ActorRef]): Unit = {
      // A retryCount of -1 means nothing has failed yet, so the first failure reaches
      // handleException as retry 0.
      val re = Try {
        message match {

          case m: TimeToMove.type => process(m)

          case _ =>
        }
      }
      re match {
        // Success carries Unit. Messages other than TimeToMove fall into the catch-all and also
        // count as success.
        case Success(()) =>
        case Failure(ex) => {
          val rc = retryCount + 1
          handleException(message, ex, rc, sender) match {
            case ProcessorEHStrategy.Retry =>
              // With the default of 3, failures report rc 0 to 3, so a message is tried four times
              // in all. Retries recurse on the same thread.
              if (rc < RequestMoverProcessor.MAX_RETRY_COUNT) {
                consumeGeneric(message, rc, sender)
              }

            case ProcessorEHStrategy.Restart =>
              // Runs off the actor thread because stop waits for this actor to terminate, which
              // cannot happen while this call is still running inside it.
              Smile.grab[AsyncService].execute(processor.restart())

            case ProcessorEHStrategy.RestartRetry =>
              // Handed off for the same reason as Restart; the retry follows the restart there.
              Smile.grab[AsyncService].execute {
                processor.restart()
                if (rc < RequestMoverProcessor.MAX_RETRY_COUNT) {
                  consumeGeneric(message, rc, sender)
                }
              }

            case ProcessorEHStrategy.Stop =>
              // Handed off for the same reason as Restart: stop awaits this actor's termination.
              Smile.grab[AsyncService].execute(processor.stop())

            case ProcessorEHStrategy.Ignore =>
          }
        }
      }
    }

    /** Consumes an event of type TimeToMove.
        In case of an exception handleException decides how to go on.
        @param message the received event
    */
    def process(message: TimeToMove.type): Unit

  }

}

class RequestMoverProcessor extends Processor {

  val fqName: String = RequestMoverProcessor.fqName

  override val isDurable = false

  override val isStateful = false

  val subscribeEventClassList: List[Nothing] = Nil

  val shouldRun: Boolean = InternalProcessObject.conf.getBoolean("processor.RequestMover.run").getOrElse(true)

  val actorName = RequestMoverProcessor.actorName

  private var _actor: ActorRef = null

  private val started = new AtomicBoolean(false)

  def actorRef: ActorRef = Option(_actor).getOrElse(error(s"processor ${fqName} not in STARTED state!"))

  def isStarted: Boolean = started.get

  def restart(): Unit = {
    stop()
    start()
  }

  def start(): ActorRef = {
    // compareAndSet lets only one caller create and subscribe the actor. Later calls just return
    // the current ref.
    val startedNow = started.compareAndSet(false, true)
    if (startedNow) {
      _actor = Smile.actorSystem.createRootActorUnmanaged(RequestMoverActorConfig.dressUp(Props[RequestMoverProcessorActor]), actorName)
      appLogger.info("processor InternalProcess::RequestMover started ...")
      defaultEventProcessing()
      // Only TimeToMove events published after this point reach the actor.
      Smile.actorSystem.akkaActorSystem.eventStream.subscribe(actorRef, TimeToMove.getClass)
    }
    actorRef
  }

  private def defaultEventProcessing(): Unit = {
  }

  def stop(): Unit = stop(30)

  def stop(waitForSec: Int): Unit = {
    val stoppedNow = started.compareAndSet(true, false)
    if (stoppedNow) {
      // Unsubscribe first so no new events arrive while the actor is being stopped.
      Smile.actorSystem.akkaActorSystem.eventStream.unsubscribe(actorRef)
      try {
        // The gracefulStop timeout and the await limit are both waitForSec. A timeout or any other
        // exception is only logged.
        Await.ready(gracefulStop(_actor, waitForSec.seconds), waitForSec.seconds)
        appLogger.info("processor InternalProcess::RequestMover stopped ...")
      } catch {
        case ex: TimeoutException =>
          appLogger.warn("processor InternalProcess::RequestMover did not have a graceful stop!")
        case ex: Exception =>
          appLogger.warn("processor InternalProcess::RequestMover did not have a graceful stop!")
      }
      // Cleared even when the stop was not graceful, so actorRef fails until the next start.
      _actor = null
    }
  }

}

// -----------------------------------------------------------------------------------------
// Akka actor
class RequestMoverProcessorActor extends JustRequestMoverProcessorActor
  with ActorDiagnostics {
}

class JustRequestMoverProcessorActor extends Actor {

  private val consumers: RequestMoverProcessor.Consumers = Smile.grab[RequestMoverProcessor.Consumers]

  override def receive: Receive = {
    // Only these three kinds keep their sender. Any other Message is consumed with None.
    case message: PrivateMessage =>
      consumers.consumeGeneric(message, -1, Some(sender))
    case doTask: DoTask =>
      consumers.consumeGeneric(doTask, -1, Some(sender))
    case taskList: StartedTaskList =>
      consumers.consumeGeneric(taskList, -1, Some(sender))

    case message: Message =>
      consumers.consumeGeneric(message, -1, None)
  }

  override def preStart(): Unit = {
    consumers.preStart(context)
  }

  override def postStop(): Unit = {
    consumers.postStop()
  }

}
