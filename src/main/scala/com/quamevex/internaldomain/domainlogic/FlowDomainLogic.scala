package com.quamevex.internaldomain.domainlogic

import com.quamevex.valey.enums.FlowState._
import com.quamevex.valeymongo.flowentry.FlowEntryQuery

class FlowDomainLogic {
  /**
   * True where a flow entry of this flow and cid is in no terminal state.
   */
  def requestAlreadyInQ(fqFlowName: String, cid: String): Boolean =
    FlowEntryQuery().fqFlowName.is(fqFlowName).cid.is(cid).state.notIn(List(COMPLETED, CANCELLED, FORCE_COMPLETED, RESET)).count > 0
}
