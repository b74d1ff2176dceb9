/*
 * Server mode starts reactors, processes, then timers, and stops them in reverse, so timers stop
 * ticking before the processor stops.
 */
package com.quamevex.internalprocess

class InternalProcessLifeCycle extends InternalProcessLifeCycleTrait {
  override def onServerStart(): Unit = {
    startAllReactors()
    startAllProcesses()
    startAllTimers()
  }

  override def onServerStop(): Unit = {
    stopAllTimers()
    stopAllProcesses()
    stopAllReactors()
  }
}
