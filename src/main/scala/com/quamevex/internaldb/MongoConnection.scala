package com.quamevex.internaldb

import com.mongodb.client.{MongoClients, MongoCollection, MongoDatabase}
import com.quamevex.internalprocess.InternalProcessObject
import org.bson.Document

object MongoConnection {
  /**
   * One client for the process, opened on first use. A missing host or port falls back to
   * localhost:27017.
   */
  lazy val database: MongoDatabase = {
    val conf = InternalProcessObject.conf
    val host = conf.getString("mongo.host").getOrElse("localhost")
    val port = conf.getInt("mongo.port").getOrElse(27017)
    MongoClients.create(s"mongodb://$host:$port").getDatabase("quamevex")
  }

  def collection(name: String): MongoCollection[Document] = database.getCollection(name)
}
