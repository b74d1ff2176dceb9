// Stand-in for the Smile host's start: server mode, the module's lifecycle started, up until the
// JVM is asked to stop, when the lifecycle is stopped.
package com.iteration3

import akka.actor.CoordinatedShutdown
import com.quamevex.internalprocess.InternalProcessObject

import scala.concurrent.Await
import scala.concurrent.duration.Duration

object SmileServer extends App {
  Smile.isServerMode = true
  InternalProcessObject.lifecycle.start()
  val system = Smile.actorSystem.akkaActorSystem
  CoordinatedShutdown(system).addJvmShutdownHook(InternalProcessObject.lifecycle.stop())
  Await.ready(system.whenTerminated, Duration.Inf)
}
