// Stand-in for the Smile host: the flow, actor, job, query, process and temporal parts that the
// InternalProcess module names.
package com.iteration3.smile

import akka.actor.{Actor, Cancellable}
import com.iteration3.Smile
import com.iteration3.smile.domain.Processor
import com.rabbitmq.client.Connection

import scala.concurrent.duration.FiniteDuration

package flow {
  trait DoTask extends Message
  trait StartedTaskList extends Message
}

package actor {
  trait ActorDiagnostics { this: Actor => }
}

package job {
  trait JobInfo
}

package query {
  trait Projector
}

package process {
  trait ProcessMetaData {
    def processorMap: Map[String, Processor]
  }
}

package temporal {
  trait RabbitGateway {
    def createConnection(): Connection
  }

  /** Calls tick every interval on Akka's scheduler, from start until stop. */
  abstract class Timer(val name: String) {
    protected def interval: FiniteDuration
    def tick(): Unit

    private var scheduled: Option[Cancellable] = None

    def isStarted: Boolean = synchronized(scheduled.isDefined)

    def start(): Unit = synchronized {
      if (scheduled.isEmpty) {
        val system = Smile.actorSystem.akkaActorSystem
        scheduled = Some(system.scheduler.scheduleWithFixedDelay(interval, interval)(() => tick())(system.dispatcher))
        appLogger.info(s"timer $name started ...")
      }
    }

    def stop(): Unit = synchronized {
      scheduled.foreach(_.cancel())
      scheduled = None
    }
  }
}
