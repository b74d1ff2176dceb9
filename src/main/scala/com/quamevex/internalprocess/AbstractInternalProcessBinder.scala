/*
 * Registers the internal-process Guice bindings: the ten-minute timer, and the request-mover
 * processor, which can be reached by its class or as the named Processor.
 */
package com.quamevex.internalprocess

import com.google.inject.AbstractModule
import com.google.inject.Singleton
import com.google.inject.name.Names
import com.iteration3.smile.domain.Processor
import com.quamevex.internalprocess.processor.requestmover.RequestMoverProcessor
import com.quamevex.internalprocess.processor.requestmover.RequestMoverProcessorCode

class AbstractInternalProcessBinder extends AbstractModule {

  def configure(): Unit = {
    bind(classOf[Every10MinsTimer]).in(classOf[Singleton])

    bind(classOf[Processor]).annotatedWith(Names.named("Processor::InternalProcess::RequestMover")).to(classOf[RequestMoverProcessor])
    // The named Processor binding links to this class, so this singleton scope makes both lookups
    // share one instance.
    bind(classOf[RequestMoverProcessor]).in(classOf[Singleton])
    bind(classOf[RequestMoverProcessor.Consumers]).to(classOf[RequestMoverProcessorCode])

  }
}
