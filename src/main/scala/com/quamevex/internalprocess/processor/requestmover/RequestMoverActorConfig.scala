/*
 * Supplies a hook that hands back the given actor Props unchanged.
 */
package com.quamevex.internalprocess.processor.requestmover

import akka.actor.Props

object RequestMoverActorConfig {
  def dressUp(props: Props): Props = props
}
