/*
 * Counts flow entries matching chained conditions. Each call adds one field to a copied filter, so
 * the conditions combine as AND. A second condition on the same field replaces the first.
 */
package com.quamevex.valeymongo.flowentry

import com.mongodb.client.MongoCollection
import com.quamevex.internaldb.MongoConnection
import com.quamevex.valey.enums.FlowState
import org.bson.Document

import scala.jdk.CollectionConverters._

case class FlowEntryQuery(filter: Document = new Document) {
  private def and(field: String, condition: AnyRef) = FlowEntryQuery(new Document(filter).append(field, condition))

  object teamCode { def is(code: String): FlowEntryQuery = and("teamCode", code) }
  object fqFlowName { def is(name: String): FlowEntryQuery = and("fqFlowName", name) }
  /**
   * Matches the nested initDocument.cid, the same field SlowLaneRequestRow.cid reads.
   */
  object cid { def is(cid: String): FlowEntryQuery = and("initDocument.cid", cid) }
  /**
   * $nin also matches entries that have no state field.
   */
  object state { def notIn(states: Seq[FlowState.Value]): FlowEntryQuery = and("state", new Document("$nin", states.map(_.toString).asJava)) }

  def count: Long = FlowEntryQuery.collection.countDocuments(filter)
}

object FlowEntryQuery {
  def collection: MongoCollection[Document] = MongoConnection.collection("flowEntries")
}
