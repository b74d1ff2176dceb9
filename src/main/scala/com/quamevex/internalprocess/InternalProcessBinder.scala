/*
 * Concrete binder that adds nothing to the inherited bindings.
 */
package com.quamevex.internalprocess

class InternalProcessBinder extends AbstractInternalProcessBinder {
  override def configure() {
    super.configure()
  }
}
