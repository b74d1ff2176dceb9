/*
 * Supplies the framework's process metadata: no projectors, one processor, no jobs, and a RabbitMQ
 * gateway that reads host and port from module configuration. It also defines the ten-minute timer
 * whose ticks drive request moving.
 */
package com.quamevex.internalprocess

import com.iteration3.Smile
import com.iteration3.smile.domain.Processor
import com.iteration3.smile.job.JobInfo
import com.iteration3.smile.process.ProcessMetaData
import com.iteration3.smile.query.Projector
import com.iteration3.smile.temporal.RabbitGateway
import com.iteration3.smile.temporal.Timer
import com.quamevex.internalprocess.message.TimeToMove
import com.quamevex.internalprocess.processor.requestmover.RequestMoverProcessor
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import scala.concurrent.duration._

object InternalProcessMetaData extends ProcessMetaData {

  val viewObjectMap: Map[String, Projector] = Map(
  )

  /**
   * Declared as a def, so the processor lookup runs on every access instead of once at object
   * initialisation.
   */
  override def processorMap: Map[String, Processor] = Map(
    "RequestMover"       -> Smile.grab[RequestMoverProcessor]
  )

  val jobInfoList: List[JobInfo] = List(

  )

  def rabbitGateWay: RabbitGateway = InternalProcessRabbitGateway
}

object InternalProcessRabbitGateway extends RabbitGateway {
  def createConnection(): Connection = {
    val conf = InternalProcessObject.conf
    // Missing keys fall back to localhost and 5672, the standard AMQP port; each call builds a new
    // factory and opens a new connection.
    val host = conf.getString("rabbit.host").getOrElse("localhost")
    val port = conf.getInt("rabbit.port").getOrElse(5672)

    val factory = new ConnectionFactory
    factory.setHost(host)
    factory.setPort(port)
    factory.newConnection
  }
}

/**
 * A Singleton binding in AbstractInternalProcessBinder keeps one instance of this timer. Each tick
 * publishes TimeToMove, which the RequestMover processor consumes.
 */
class Every10MinsTimer extends Timer ("InternalProcess::Every10Mins") {
  protected def interval: FiniteDuration = 10.minutes

  /**
   * Publishes TimeToMove on the Akka event stream, which delivers it to actors subscribed to its
   * class.
   */
  def tick(): Unit = Smile.actorSystem.akkaActorSystem.eventStream.publish(TimeToMove)
}
