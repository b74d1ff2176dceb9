/*
 * Module object whose configuration and lifecycle come from InternalProcessTrait.
 */
package com.quamevex.internalprocess

object InternalProcessObject extends InternalProcessTrait {
}
