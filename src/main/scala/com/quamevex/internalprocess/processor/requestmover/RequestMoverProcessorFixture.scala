/*
 * Test fixture that runs the request mover processor code against recording test doubles instead
 * of live actors. Consumers mixes the real processor logic with a TestProcessor and routes every
 * subscribe, publish, send and mock-data call into one TestConsumers, which keeps the message flow
 * list. The fixture holds one Consumers and offers clear operations that each call the inherited
 * run before clearing that list, then return the fixture so calls can be chained.
 */
package com.quamevex.internalprocess.processor.requestmover

import akka.actor.{ActorRef, ActorSelection, Cancellable}
import com.iteration3.smile.Message
import com.iteration3.smile.domain.{EventConsumerFixture, MockDataProvider, Processor, TestConsumers, TestProcessor}
import com.quamevex.internalprocess.message.TimeToMove

import scala.reflect.ClassTag

class RequestMoverProcessorFixture extends EventConsumerFixture {

  val consumers = new RequestMoverProcessorFixture.Consumers

  /**
   * Narrows publishing to the TimeToMove trigger and returns this fixture type so calls can be
   * chained.
   */
  def publish(message: TimeToMove.type): RequestMoverProcessorFixture = super.publish(message)

  def clearMessageFlowList(): this.type = {
    run
    consumers.clearMessageFlowList
    this
  }

  def clearMessageFlowListFromTest(): this.type = {
    run
    // Shorthand for clearMessageFlowListFrom with the sender name "Test".
    consumers.clearMessageFlowListFrom("Test")
    this
  }
  def clearMessageFlowListFrom(from: String): this.type = {
    run
    consumers.clearMessageFlowListFrom(from)
    this
  }

  def clearMessageFlowListTo(to: String): this.type = {
    run
    consumers.clearMessageFlowListTo(to)
    this
  }

}

object RequestMoverProcessorFixture {

  class Consumers extends RequestMoverProcessorCode with MockDataProvider {
    /**
     * Replaces the processor with a TestProcessor bound to this Consumers instance.
     */
    override val processor: Processor = new TestProcessor("InternalProcess::RequestMover", "processor-InternalProcess-RequestMoverFixture", this)

    /**
     * Declared after processor so it is built with the initialized TestProcessor; swapping these
     * two vals would pass null, since Scala initializes vals in declaration order.
     */
    private val test: TestConsumers = new TestConsumers(processor)

    def clearMessageFlowList(): Unit = test.clearMessageFlowList
    def clearMessageFlowListFrom(from: String): Unit = test.clearMessageFlowListFrom(from)
    def clearMessageFlowListTo(to: String): Unit = test.clearMessageFlowListTo(to)

    // -- MockDataProvider Methods --
    override def mockData = test.mockData

    // -- Consumer Methods --
    override def subscribe[T](implicit tag: ClassTag[T]): Unit = test.subscribe[T]
    /**
     * Delayed sends return the Cancellable from TestConsumers, so a test can cancel a scheduled
     * message.
     */
    override def sendToSelf(message: Message, inSeconds: Int, sender: ActorRef): Cancellable = test.sendToSelf(message, inSeconds, sender)
    override def publish(message: Message, inSeconds: Int = 0): Cancellable = test.publish(message, inSeconds)

    /**
     * Overloads without a delay forward zero seconds to TestConsumers.
     */
    override def sendMessageTo[T <: Processor](message: Message, sender: ActorRef)(implicit tag: ClassTag[T]): Unit = test.sendMessageTo[T](message, sender, 0)
    override def sendMessageTo[T <: Processor](message: Message, sender: ActorRef, inSeconds: Int)(implicit tag: ClassTag[T]): Cancellable = test.sendMessageTo[T](message, sender, inSeconds)
    override def sendMessageTo(to: ActorRef, message: Any, from: ActorRef): Unit = test.sendMessageTo(to, message, from, 0)
    override def sendMessageTo(to: ActorRef, message: Any, from: ActorRef, inSeconds: Int): Cancellable = test.sendMessageTo(to, message, from, inSeconds)
    override def sendMessageTo(to: ActorSelection, message: Any, from: ActorRef): Unit = test.sendMessageTo(to, message, from, 0)
    override def sendMessageTo(to: ActorSelection, message: Any, from: ActorRef, inSeconds: Int): Cancellable = test.sendMessageTo(to, message, from, inSeconds)
  }

}
