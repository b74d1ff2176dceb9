// Stand-in for the Smile host's test kit (com.iteration3.smile.domain): runs a processor's
// consumers without an actor and records what they send and publish.
package com.iteration3.smile.domain

import akka.actor.{ActorRef, ActorSelection, Cancellable}
import com.iteration3.smile.Message

import scala.collection.mutable
import scala.reflect.ClassTag

trait MockDataProvider {
  def mockData: mutable.Map[String, Any]
}

abstract class EventConsumerFixture {
  def consumers: EventConsumers

  private val published = mutable.Queue.empty[Message]

  def publish(message: Message): this.type = {
    published += message
    this
  }

  /** Hands each message published since the last run to the consumers, in order. */
  def run: this.type = {
    while (published.nonEmpty) consumers.consumeGeneric(published.dequeue(), None)
    this
  }
}

/** A processor that runs no actor. */
class TestProcessor(val fqName: String, actorName: String, consumers: EventConsumers) extends Processor {
  def actorRef: ActorRef = ActorRef.noSender
  def start(): ActorRef = actorRef
  def stop(): Unit = {}
  def restart(): Unit = {}
}

/** Records each send and publish of the consumers as (from, to, message), and schedules nothing. */
class TestConsumers(processor: Processor) extends MockDataProvider {
  val messageFlowList = mutable.ListBuffer.empty[(String, String, Any)]
  val mockData = mutable.Map.empty[String, Any]

  private def record(to: String, message: Any): Cancellable = {
    messageFlowList += ((processor.fqName, to, message))
    Cancellable.alreadyCancelled
  }

  def subscribe[T](implicit tag: ClassTag[T]): Unit = {}
  def sendToSelf(message: Message, inSeconds: Int, sender: ActorRef): Cancellable = record(processor.fqName, message)
  def publish(message: Message, inSeconds: Int): Cancellable = record("EventStream", message)
  def sendMessageTo[T <: Processor](message: Message, sender: ActorRef, inSeconds: Int)(implicit tag: ClassTag[T]): Cancellable = record(tag.runtimeClass.getName, message)
  def sendMessageTo(to: ActorRef, message: Any, from: ActorRef, inSeconds: Int): Cancellable = record(to.path.name, message)
  def sendMessageTo(to: ActorSelection, message: Any, from: ActorRef, inSeconds: Int): Cancellable = record(to.pathString, message)

  def clearMessageFlowList: Unit = messageFlowList.clear()
  def clearMessageFlowListFrom(from: String): Unit = messageFlowList.filterInPlace(_._1 != from)
  def clearMessageFlowListTo(to: String): Unit = messageFlowList.filterInPlace(_._2 != to)
}
