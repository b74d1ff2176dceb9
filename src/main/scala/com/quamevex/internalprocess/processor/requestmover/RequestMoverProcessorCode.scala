/*
 * On each TimeToMove message, this code moves queued slow-lane requests into flows for every team
 * that connects to a listed flow. It does so only while the team's count of non-terminated flow
 * entries is below a configured threshold. For each such team it reads one batch of requests,
 * highest priority first and oldest first within a priority. Each request either gets a flow, or
 * is dropped when it requires uniqueness and a matching request is already queued. Flow creation
 * is asynchronous, and a request row is removed only after its flow is stored.
 */
package com.quamevex.internalprocess.processor.requestmover

import com.iteration3.Smile
import com.iteration3.smile.Message
import com.iteration3.smile.RichThrowable
import com.iteration3.smile.appLogger
import com.iteration3.smile.domain.ProcessorEHStrategy
import com.quamevex.internaldb.slowlanerequest.SlowLaneRequestQuery
import com.quamevex.internaldb.slowlanerequest.SlowLaneRequestRow
import com.quamevex.internaldb.slowlanerequest.SlowLaneRequestWriter
import com.quamevex.internaldomain.domainlogic.FlowDomainLogic
import com.quamevex.internalprocess.InternalProcessObject
import com.quamevex.internalprocess.message.TimeToMove
import com.quamevex.resourceconnector.domainlogic.FlowConnectorDomainLogic
import com.quamevex.spec.FlowSpecApi
import com.quamevex.valey.enums.FlowState.COMPLETED
import com.quamevex.valey.enums.FlowState.RESET
import com.quamevex.valey.enums.FlowState.CANCELLED
import com.quamevex.valey.enums.FlowState.FORCE_COMPLETED
import com.quamevex.valeydomain.commandset.flow.FlowCommandSet
import com.quamevex.valeymongo.flowentry.FlowEntryQuery
import scala.concurrent.ExecutionContext.Implicits
import scala.util.Success
import akka.actor.ActorRef

class RequestMoverProcessorCode extends RequestMoverProcessor.Consumers{
  
  import Implicits.global

  /**
   * States that count as finished; flow entries in any of these are left out of a team's queue
   * size.
   */
  final lazy val FLOW_TERMINATED = List(COMPLETED, CANCELLED, FORCE_COMPLETED, RESET);

  /**
   * Defaults apply when a key is absent; with them, a team with 99 open flow entries gets a batch,
   * while one with 100 does not.
   */
  lazy val QUEUE_THRESHOLD = InternalProcessObject.conf.getInt("fastlane.queue.threshhold").getOrElse(100)
  lazy val BATCH_SIZE_TO_MOVE = InternalProcessObject.conf.getInt("slowlane.batch.size").getOrElse(10)
  
  /**
   * lazyFind yields an iterator, so rows are fetched as the for-comprehension consumes them, at
   * most BATCH_SIZE_TO_MOVE per team per visit.
   */
  private def nextBatchForTeam(teamCode:String): Iterator[SlowLaneRequestRow] = {
    SlowLaneRequestQuery()
        .teamCode.is(teamCode)
        .priority.desc
        .requestedTime.asc
        .limit(BATCH_SIZE_TO_MOVE)
        .lazyFind()
  }
  
  private def teamHasSlowLane(teamCode:String) = {
    SlowLaneRequestQuery().teamCode.is(teamCode).exists()
  }
  
  private def currentQSizeForTeam(teamCode:String) = {
    FlowEntryQuery().teamCode.is(teamCode).state.notIn(FLOW_TERMINATED).count
  }
  
  /**
   * Calls cid.get, so a row marked ensureUniqueness must carry a cid or this throws.
   */
  private def requestAlreadyInQ(teamCode:String,request: SlowLaneRequestRow) = {
    Smile.grab[FlowDomainLogic].requestAlreadyInQ(request.fqFlowName,request.cid.get)
  }
  
  private def createFlow(row:SlowLaneRequestRow): Unit = {
    Smile.grab[FlowCommandSet].createToQ(row.fqFlowName,row.netName,row.priority,
        row.initDocument.toJson,row.teamCode,row.source)
        // The request leaves the slow lane only once its flow is stored; else the next move tries it again.
        .andThen { case Success(_) => deleteSlowLaneRequest(row) }
        .failed
        .foreach { ex =>
          appLogger.error(s"Unable to create Flow for request - $row: \n ${RichThrowable(ex).stackTraceString}")
        } 
  }
  
  private def deleteSlowLaneRequest(request:SlowLaneRequestRow): Unit = {
    SlowLaneRequestWriter().removeById(request._id)
  }
  
  /**
   * Any exception from process is logged with its stack trace, and Ignore is returned whatever
   * retryCount is.
   */
  override def handleException(message: Message, t: Throwable,retryCount:Int,sender:Option[ActorRef]): ProcessorEHStrategy = {
    appLogger.error(s"RequestMoverProcessor exception: ${RichThrowable(t).stackTraceString}")
    ProcessorEHStrategy.Ignore
  }
  
  override def process(message: TimeToMove.type): Unit = {
    
    //for each flows
    for{
      fqFlowName <- FlowSpecApi.getAllFqFlowNameList
      //get teams connecting with the flow
      //for teams having slow lane
      teamCode <- Smile.grab[FlowConnectorDomainLogic].getTeamCodes(fqFlowName)
      // Both checks run once per team visit, before its batch is read, so one move can exceed the
      // threshold by up to a batch. A team linked to several flows is visited once per flow.
      if(teamHasSlowLane(teamCode))
      //check for queue size
      if(currentQSizeForTeam(teamCode) < QUEUE_THRESHOLD)
      //get Slow lane request in batch
      slowLaneRequest <- nextBatchForTeam(teamCode)
    }
    {
      // A duplicate is deleted rather than kept, since a matching request is already in the queue.
      val canCreateFlow = if(slowLaneRequest.ensureUniqueness)
        !requestAlreadyInQ(teamCode,slowLaneRequest)
      else true
      
      if(canCreateFlow){
        createFlow(slowLaneRequest)
      } else {
        //delete slowlane request
        deleteSlowLaneRequest(slowLaneRequest)
      }
    }
  }

}
