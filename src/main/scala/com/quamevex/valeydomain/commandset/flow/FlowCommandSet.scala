/*
 * Queues a new flow entry by inserting it into flowEntries on the global execution context.
 */
package com.quamevex.valeydomain.commandset.flow

import com.quamevex.valey.enums.FlowState
import com.quamevex.valeymongo.flowentry.FlowEntryQuery
import org.bson.Document

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

class FlowCommandSet {
  /**
   * Stores a flow entry in the QUEUED state.
   */
  def createToQ(fqFlowName: String, netName: String, priority: Int, initDocumentJson: String,
                teamCode: String, source: String): Future[Unit] = Future {
    // A malformed initDocumentJson makes Document.parse throw, and a rejected insert (such as a
    // duplicate key) throws too. Either way the returned Future fails instead of the caller, and
    // nothing is stored.
    FlowEntryQuery.collection.insertOne(new Document("fqFlowName", fqFlowName).append("netName", netName)
      .append("priority", priority).append("initDocument", Document.parse(initDocumentJson))
      .append("teamCode", teamCode).append("source", source).append("state", FlowState.QUEUED.toString))
  }
}
