/*
 * The states of a flow entry, stored by name in its state field.
 */
package com.quamevex.valey.enums

object FlowState extends Enumeration {
  val QUEUED, COMPLETED, CANCELLED, FORCE_COMPLETED, RESET = Value
}
