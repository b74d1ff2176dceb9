/*
 * Finds which teams are connected to a flow, from the flowConnectors collection.
 */
package com.quamevex.resourceconnector.domainlogic

import com.mongodb.client.model.Filters
import com.quamevex.internaldb.MongoConnection

import scala.jdk.CollectionConverters._

class FlowConnectorDomainLogic {
  /**
   * The teams connected to a flow, each once.
   */
  def getTeamCodes(fqFlowName: String): List[String] =
    // distinct drops duplicates and skips connectors that have no teamCode. A flow with no
    // connectors gives an empty list.
    MongoConnection.collection("flowConnectors").distinct("teamCode", Filters.eq("fqFlowName", fqFlowName), classOf[String]).asScala.toList
}
