// Stand-in for the Smile host (com.iteration3), which no registry serves: only what the
// InternalProcess module calls, on the real Akka, Guice and Typesafe Config.
package com.iteration3

import akka.actor.{ActorRef, ActorSystem, InvalidActorNameException, Props}
import com.google.inject.{Guice, Injector}
import com.quamevex.internalprocess.InternalProcessBinder

import scala.reflect.{ClassTag, classTag}

object Smile {

  @volatile var isServerMode: Boolean = false

  lazy val injector: Injector = Guice.createInjector(new InternalProcessBinder)

  def grab[T: ClassTag]: T = injector.getInstance(classTag[T].runtimeClass.asInstanceOf[Class[T]])

  object actorSystem {
    lazy val akkaActorSystem: ActorSystem = ActorSystem("Smile")

    /**
     * The guardian frees a name a moment after gracefulStop completes, so a processor restarted
     * under its name waits for that, a second at most.
     */
    def createRootActorUnmanaged(props: Props, name: String, tries: Int = 50): ActorRef =
      try akkaActorSystem.actorOf(props, name)
      catch {
        case _: InvalidActorNameException if tries > 0 =>
          Thread.sleep(20)
          createRootActorUnmanaged(props, name, tries - 1)
      }
  }
}
