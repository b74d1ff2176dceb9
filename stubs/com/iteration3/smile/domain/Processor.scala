// Stand-in for the Smile host (com.iteration3.smile.domain): processors, their consumers and the
// strategies a consumer answers a failure with.
package com.iteration3.smile.domain

import akka.actor.{ActorContext, ActorRef, ActorSelection, Cancellable}
import com.iteration3.Smile
import com.iteration3.smile.Message

import scala.concurrent.duration._
import scala.reflect.ClassTag

trait Processor {
  def fqName: String
  def isDurable: Boolean = true
  def isStateful: Boolean = true
  def actorRef: ActorRef
  def start(): ActorRef
  def stop(): Unit
  def restart(): Unit
}

sealed trait ProcessorEHStrategy

object ProcessorEHStrategy {
  case object Retry extends ProcessorEHStrategy
  case object Restart extends ProcessorEHStrategy
  case object RestartRetry extends ProcessorEHStrategy
  case object Stop extends ProcessorEHStrategy
  case object Ignore extends ProcessorEHStrategy
}

/** What a processor's actor does with its messages, and how it sends and publishes on. */
trait EventConsumers {
  def context: ActorContext
  def preStart(context: ActorContext): Unit
  def consumeGeneric(message: Message, sender: Option[ActorRef]): Unit

  private def system = Smile.actorSystem.akkaActorSystem

  private def in(seconds: Int)(send: => Unit): Cancellable = system.scheduler.scheduleOnce(seconds.seconds)(send)(system.dispatcher)

  def subscribe[T](implicit tag: ClassTag[T]): Unit = system.eventStream.subscribe(context.self, tag.runtimeClass)

  def sendToSelf(message: Message, inSeconds: Int, sender: ActorRef): Cancellable = {
    val self = context.self
    in(inSeconds)(self.tell(message, sender))
  }

  def publish(message: Message, inSeconds: Int = 0): Cancellable = in(inSeconds)(system.eventStream.publish(message))

  def sendMessageTo[T <: Processor](message: Message, sender: ActorRef)(implicit tag: ClassTag[T]): Unit = Smile.grab[T].actorRef.tell(message, sender)
  def sendMessageTo[T <: Processor](message: Message, sender: ActorRef, inSeconds: Int)(implicit tag: ClassTag[T]): Cancellable = in(inSeconds)(sendMessageTo[T](message, sender))
  def sendMessageTo(to: ActorRef, message: Any, from: ActorRef): Unit = to.tell(message, from)
  def sendMessageTo(to: ActorRef, message: Any, from: ActorRef, inSeconds: Int): Cancellable = in(inSeconds)(to.tell(message, from))
  def sendMessageTo(to: ActorSelection, message: Any, from: ActorRef): Unit = to.tell(message, from)
  def sendMessageTo(to: ActorSelection, message: Any, from: ActorRef, inSeconds: Int): Cancellable = in(inSeconds)(to.tell(message, from))
}
