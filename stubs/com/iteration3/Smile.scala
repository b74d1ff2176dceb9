// Stand-in for the Smile host (com.iteration3), which no registry serves: only what the
// InternalProcess module calls, on the real Akka, Guice and Typesafe Config.
package com.iteration3

import akka.actor.{ActorRef, ActorSystem, Props}
import com.google.inject.{Guice, Injector}
import com.quamevex.internalprocess.InternalProcessBinder

import scala.reflect.{ClassTag, classTag}

object Smile {

  @volatile var isServerMode: Boolean = false

  lazy val injector: Injector = Guice.createInjector(new InternalProcessBinder)

  def grab[T: ClassTag]: T = injector.getInstance(classTag[T].runtimeClass.asInstanceOf[Class[T]])

  object actorSystem {
    lazy val akkaActorSystem: ActorSystem = ActorSystem("Smile")

    def createRootActorUnmanaged(props: Props, name: String): ActorRef = akkaActorSystem.actorOf(props, name)
  }
}
