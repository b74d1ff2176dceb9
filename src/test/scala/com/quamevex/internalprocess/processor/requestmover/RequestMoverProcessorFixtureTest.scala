/*
 * Drives the RequestMover consumers through their fixture. Each test publishes TimeToMove and runs
 * it on the test thread, against a database where Flow::Order is connected to TeamA and TeamB. The
 * cases check several things: moved requests become QUEUED flow entries and leave the slow lane,
 * and moves run by priority then age, up to a batch. A team at the open-entry threshold is
 * skipped, and a unique request whose cid is open is dropped. A request whose insert fails stays
 * put.
 */
package com.quamevex.internalprocess.processor.requestmover

import com.mongodb.client.model.IndexOptions
import com.quamevex.internalprocess.TestDb._
import com.quamevex.internalprocess.message.TimeToMove
import org.bson.Document
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.jdk.CollectionConverters._

class RequestMoverProcessorFixtureTest {

  @BeforeEach def setUp(): Unit = {
    clear()
    connect("Flow::Order", "TeamA", "TeamB")
  }

  /**
   * The flow entry inserts finish as Futures after run returns, so this waits until the count
   * reaches the target. It then sleeps 200 ms and requires the exact count, which catches extra
   * inserts that land late.
   */
  private def moveAndSettle(flowEntries: Long): Unit = {
    new RequestMoverProcessorFixture().publish(TimeToMove).run
    eventually(count("flowEntries") >= flowEntries)
    Thread.sleep(200)
    assertEquals(flowEntries, count("flowEntries"))
  }

  @Test def publishAndRunMoveTheTeamsRequestsIntoFlowEntries(): Unit = {
    insert("slowLaneRequests", Seq(request("TeamA", 1, 1), request("TeamA", 1, 2)))
    moveAndSettle(2)
    assertEquals(0, count("slowLaneRequests"))
    assertEquals(2, count("flowEntries", new Document("teamCode", "TeamA").append("state", "QUEUED")))
  }

  @Test def takesTheHighestPriorityAndOldestFirstUpToTheBatchSize(): Unit = {
    // This stores 12 requests, times 6 down to 1 at priorities 1 and 2, in reverse time order so
    // any order must come from the sort. Ten move: all six at priority 2, then priority 1 at times
    // 1 to 4. That leaves (1,5) and (1,6).
    insert("slowLaneRequests", for (time <- 6 to 1 by -1; priority <- 1 to 2) yield request("TeamA", priority, time))
    moveAndSettle(10)
    val left = db.getCollection("slowLaneRequests").find().asScala.map(d => (d.getInteger("priority"), d.getDate("requestedTime").getTime)).toSet
    assertEquals(Set((1, 5L), (1, 6L)), left)
  }

  @Test def skipsATeamAtTheQueueThresholdCountingOnlyOpenFlows(): Unit = {
    // TeamA has 100 QUEUED entries and is skipped. TeamB has 103 entries, but only 99 are open, so
    // its request moves. That makes 100 + 103 + 1 = 204.
    insert("flowEntries", Seq.fill(100)(flowEntry("TeamA", "QUEUED")) ++ Seq.fill(99)(flowEntry("TeamB", "QUEUED"))
      ++ Seq("COMPLETED", "CANCELLED", "FORCE_COMPLETED", "RESET").map(flowEntry("TeamB", _)))
    insert("slowLaneRequests", Seq(request("TeamA", 1, 1), request("TeamB", 1, 1)))
    moveAndSettle(204)
    assertEquals(1, count("slowLaneRequests", new Document("teamCode", "TeamA")))
    assertEquals(0, count("slowLaneRequests", new Document("teamCode", "TeamB")))
  }

  @Test def ensureUniquenessDropsARequestWhoseFlowIsOpen(): Unit = {
    // The unique request for open is dropped without a flow entry, because its flow is QUEUED. The
    // unique request for done moves, because COMPLETED is terminal. The non-unique request for
    // open moves anyway. So each cid ends with 2 entries, 4 in all, and no requests remain.
    insert("flowEntries", Seq(flowEntry("TeamA", "QUEUED", "open"), flowEntry("TeamA", "COMPLETED", "done")))
    insert("slowLaneRequests", Seq(request("TeamA", 1, 1, "open", ensureUniqueness = true),
      request("TeamA", 1, 2, "done", ensureUniqueness = true), request("TeamA", 1, 3, "open")))
    moveAndSettle(4)
    assertEquals(0, count("slowLaneRequests"))
    assertEquals(2, count("flowEntries", new Document("initDocument.cid", "open")))
    assertEquals(2, count("flowEntries", new Document("initDocument.cid", "done")))
  }

  @Test def aRequestWhoseFlowIsNotStoredStaysInTheSlowLane(): Unit = {
    // The unique index makes the insert for taken fail with a duplicate key, so that request
    // stays, while free moves. The index is gone after the next clear.
    db.getCollection("flowEntries").createIndex(new Document("initDocument.cid", 1), new IndexOptions().unique(true))
    insert("flowEntries", Seq(flowEntry("TeamA", "COMPLETED", "taken")))
    insert("slowLaneRequests", Seq(request("TeamA", 1, 1, "taken"), request("TeamA", 1, 2, "free")))
    moveAndSettle(2)
    assertEquals(1, count("slowLaneRequests", new Document("initDocument.cid", "taken")))
    assertEquals(0, count("slowLaneRequests", new Document("initDocument.cid", "free")))
  }
}
