/*
 * Lists every distinct fqFlowName in flowSpecs, unfiltered.
 */
package com.quamevex.spec

import com.quamevex.internaldb.MongoConnection

import scala.jdk.CollectionConverters._

object FlowSpecApi {
  def getAllFqFlowNameList: List[String] =
    MongoConnection.collection("flowSpecs").distinct("fqFlowName", classOf[String]).asScala.toList
}
