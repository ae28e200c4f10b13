package io.ot.stats

import io.ot.stats.writer.UserEndMessage

/**
 * Records a run's users, requests, groups and errors. Timestamps are epoch millis.
 */
trait StatsEngine {

  def start(): Unit

  /**
   * Everything logged before is written out when this returns.
   */
  def stop(): Unit

  def logUserStart(scenario: String, timestamp: Long): Unit

  def logUserEnd(userMessage: UserEndMessage): Unit

  def logResponse(scenario: String, groups: List[String], requestName: String, startTimestamp: Long,
                  endTimestamp: Long, status: Status, responseCode: Option[String], message: Option[String]): Unit

  def logGroupEnd(scenario: String, groupBlock: GroupBlock, exitTimestamp: Long): Unit

  def logCrash(scenario: String, groups: List[String], requestName: String, error: String): Unit
}
