// Stand-in for the Smile host (com.iteration3.smile): only what the InternalProcess module calls.
package com.iteration3.smile

import com.typesafe.config.{Config, ConfigFactory}
import java.io.{PrintWriter, StringWriter}

import scala.concurrent.{ExecutionContext, Future}

trait Message

trait PrivateMessage extends Message

trait SmileModuleObject

trait SmileModuleLifeCycle {
  def start(): Unit
  def stop(): Unit
}

/** A module's settings: its section of application.conf, or of system properties. */
case class Conf(moduleName: String) {
  private def read[T](key: String)(get: (Config, String) => T): Option[T] = {
    val config = ConfigFactory.load()
    val path = s"$moduleName.$key"
    if (config.hasPath(path)) Some(get(config, path)) else None
  }

  def getString(key: String): Option[String] = read(key)(_.getString(_))
  def getInt(key: String): Option[Int] = read(key)(_.getInt(_))
  def getBoolean(key: String): Option[Boolean] = read(key)(_.getBoolean(_))
}

case class RichThrowable(t: Throwable) {
  def stackTraceString: String = {
    val writer = new StringWriter
    t.printStackTrace(new PrintWriter(writer))
    writer.toString
  }
}

class AsyncService {
  def execute(work: => Unit): Unit = Future(work)(ExecutionContext.global)
}
