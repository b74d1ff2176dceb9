/*
 * Gives the module its name, configuration and lifecycle, and defines a lifecycle base whose start
 * and stop run common hooks plus server-only hooks. Each processor and timer is started or stopped
 * only when its run flag is true or absent from configuration.
 */
package com.quamevex.internalprocess

import com.iteration3.Smile
import com.iteration3.smile.Conf
import com.iteration3.smile.SmileModuleLifeCycle
import com.iteration3.smile.SmileModuleObject
import com.quamevex.internalprocess.processor.requestmover.RequestMoverProcessor

trait InternalProcessTrait extends SmileModuleObject {
  val moduleName : String = "InternalProcess"
  /**
   * Lazy, so configuration and lifecycle are resolved on first use and not when the object is
   * created.
   */
  lazy val conf : Conf = Conf(moduleName)
  lazy val lifecycle : SmileModuleLifeCycle = Smile.grab[InternalProcessLifeCycle]
}

class InternalProcessLifeCycleTrait extends SmileModuleLifeCycle {
  def start(): Unit ={
    onStart()
    if(Smile.isServerMode) onServerStart()
  }

  /**
   * Stop reverses the order of start: server hooks run first, then the common stop hook.
   */
  def stop(): Unit ={
    if(Smile.isServerMode) onServerStop()
    onStop()
  }

  protected def onStart(): Unit = {}
  protected def onServerStart(): Unit = {}
  protected def onStop(): Unit = {}
  protected def onServerStop(): Unit = {}

  def startAllProcesses(): Unit = {
    //Get Running Values from Conf
    if(InternalProcessObject.conf.getBoolean("processor.RequestMover.run").getOrElse(true)) Smile.grab[RequestMoverProcessor].start()
  }

  def stopAllProcesses(): Unit = {

    // Reads the same flag as startAllProcesses, so only a processor that was started there gets
    // stopped.
    if(InternalProcessObject.conf.getBoolean("processor.RequestMover.run").getOrElse(true)) Smile.grab[RequestMoverProcessor].stop()
  }

  def startAllTimers(): Unit = {
    //Get Running Values from Conf
    if(InternalProcessObject.conf.getBoolean("timer.Every10Mins.run").getOrElse(true)) Smile.grab[Every10MinsTimer].start()
  }

  def stopAllTimers(): Unit = {
    //Get Running Values from Conf
    if(InternalProcessObject.conf.getBoolean("timer.Every10Mins.run").getOrElse(true)) Smile.grab[Every10MinsTimer].stop()
  }

  def startAllReactors(): Unit = {

  }

  def stopAllReactors(): Unit = {

  }
}
