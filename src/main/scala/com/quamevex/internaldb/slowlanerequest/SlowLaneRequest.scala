/*
 * Reads, queries and deletes waiting requests in the slowLaneRequests collection. A query is built
 * by chaining teamCode.is, priority.desc, requestedTime.asc and limit. Each call returns a copy of
 * the query with a copied filter or sort, so an earlier query is left unchanged. lazyFind then
 * maps the matching documents to rows as they are iterated.
 */
package com.quamevex.internaldb.slowlanerequest

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters
import com.quamevex.internaldb.MongoConnection
import org.bson.Document

import scala.jdk.CollectionConverters._

/**
 * A request waiting in a team's slow lane. Its cid is the "cid" field of its init document, as a
 * flow entry's is.
 */
case class SlowLaneRequestRow(_id: AnyRef, fqFlowName: String, netName: String, priority: Int,
                              initDocument: Document, teamCode: String, source: String, ensureUniqueness: Boolean) {
  /**
   * A missing cid, or a null one, gives None.
   */
  def cid: Option[String] = Option(initDocument.getString("cid"))
}

object SlowLaneRequestRow {
  def collection: MongoCollection[Document] = MongoConnection.collection("slowLaneRequests")

  /**
   * A missing priority becomes 0, and a priority of any numeric type is cut to an Int (2.7 gives
   * 2). A missing initDocument becomes empty, so cid is None. A missing ensureUniqueness becomes
   * false.
   */
  def apply(doc: Document): SlowLaneRequestRow = SlowLaneRequestRow(doc.get("_id"), doc.getString("fqFlowName"),
    doc.getString("netName"), Option(doc.get("priority", classOf[Number])).fold(0)(_.intValue),
    Option(doc.get("initDocument", classOf[Document])).getOrElse(new Document), doc.getString("teamCode"),
    doc.getString("source"), doc.getBoolean("ensureUniqueness", false))
}

/**
 * A max of 0 means no limit to MongoDB, and an empty filter matches every request.
 */
case class SlowLaneRequestQuery(filter: Document = new Document, sort: Document = new Document, max: Int = 0) {
  object teamCode { def is(code: String): SlowLaneRequestQuery = copy(filter = new Document(filter).append("teamCode", code)) }
  /**
   * Sort keys apply in the order they are appended. So priority.desc then requestedTime.asc puts
   * the highest priority first, and the oldest first within a priority.
   */
  object priority { def desc: SlowLaneRequestQuery = copy(sort = new Document(sort).append("priority", -1)) }
  object requestedTime { def asc: SlowLaneRequestQuery = copy(sort = new Document(sort).append("requestedTime", 1)) }

  def limit(n: Int): SlowLaneRequestQuery = copy(max = n)

  def lazyFind(): Iterator[SlowLaneRequestRow] =
    SlowLaneRequestRow.collection.find(filter).sort(sort).limit(max).iterator().asScala.map(SlowLaneRequestRow(_))

  /**
   * Ignores sort and max. first() gives null when nothing matches.
   */
  def exists(): Boolean = SlowLaneRequestRow.collection.find(filter).first() != null
}

case class SlowLaneRequestWriter() {
  /**
   * An id that matches nothing deletes nothing and raises no error.
   */
  def removeById(id: AnyRef): Unit = SlowLaneRequestRow.collection.deleteOne(Filters.eq("_id", id))
}
