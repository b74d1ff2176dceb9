/*
 * Test helpers over an in-memory MongoDB server: clear, insert and count documents, build request
 * and flow entry documents, and poll for a condition. Every helper goes through db. So the first
 * call starts the server and points MongoConnection at it.
 */
package com.quamevex.internalprocess

import com.mongodb.client.MongoDatabase
import com.quamevex.internaldb.MongoConnection
import com.typesafe.config.ConfigFactory
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.bson.Document

import java.util.Date
import scala.jdk.CollectionConverters._

/** The Mongo stand-in in memory, on a free port that the module's conf points at. */
object TestDb {
  /**
   * Binds to a free port and sets InternalProcess.mongo.port, then invalidates the config caches
   * so the conf read sees that port. This works only if MongoConnection.database has not been
   * opened before, because it is lazy and reads its conf once.
   */
  lazy val db: MongoDatabase = {
    val address = new MongoServer(new MemoryBackend).bind()
    System.setProperty("InternalProcess.mongo.port", address.getPort.toString)
    ConfigFactory.invalidateCaches()
    MongoConnection.database
  }

  /**
   * Dropping the database also removes indexes a test created, such as a unique index on cid.
   */
  def clear(): Unit = db.drop()

  def insert(collection: String, docs: Seq[Document]): Unit = db.getCollection(collection).insertMany(docs.asJava)

  def count(collection: String, filter: Document = new Document): Long = db.getCollection(collection).countDocuments(filter)

  /**
   * Stores one flowSpecs document and one connector per team. With no team codes, the driver's
   * insertMany rejects the empty list.
   */
  def connect(fqFlowName: String, teamCodes: String*): Unit = {
    insert("flowSpecs", Seq(new Document("fqFlowName", fqFlowName)))
    insert("flowConnectors", teamCodes.map(new Document("fqFlowName", fqFlowName).append("teamCode", _)))
  }

  /**
   * requestedAt is epoch milliseconds, stored as a Date so requestedTime sorts by time. A null cid
   * still writes an initDocument, and the row reads it back as None.
   */
  def request(teamCode: String, priority: Int, requestedAt: Long, cid: String = null, ensureUniqueness: Boolean = false): Document =
    new Document("fqFlowName", "Flow::Order").append("netName", "Default").append("priority", priority)
      .append("initDocument", new Document("cid", cid)).append("teamCode", teamCode).append("source", "test")
      .append("requestedTime", new Date(requestedAt)).append("ensureUniqueness", ensureUniqueness)

  def flowEntry(teamCode: String, state: String, cid: String = null): Document =
    new Document("fqFlowName", "Flow::Order").append("teamCode", teamCode).append("state", state)
      .append("initDocument", new Document("cid", cid))

  /**
   * Re-evaluates the by-name condition every 50 ms and throws AssertionError once 10 seconds have
   * passed.
   */
  def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis + 10000
    while (!condition) {
      if (System.currentTimeMillis > deadline) throw new AssertionError("condition not met in 10 seconds")
      Thread.sleep(50)
    }
  }
}
