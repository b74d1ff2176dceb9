/*
 * Declares one payload-free singleton message, matched by identity rather than by field values.
 */
package com.quamevex.internalprocess.message

import com.iteration3.smile.Message

case object TimeToMove extends Message
