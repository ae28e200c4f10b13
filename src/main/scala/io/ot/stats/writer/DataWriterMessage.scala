package io.ot.stats.writer

import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

/**
 * Header of a run. start is in epoch millis; runId, the run's folder name under the results
 * directory, is simulationId followed by the start time as yyyyMMddHHmmssSSS (local time).
 */
case class RunMessage(simulationClassName: String, simulationId: String, start: Long, runDescription: String, version: String) {
  val runId: String = simulationId + "-" + RunMessage.runIdFormat.format(Instant.ofEpochMilli(start))
}

object RunMessage {
  private val runIdFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.systemDefault())
}

/**
 * totalUserCount is None when the number of users is not known in advance.
 */
case class ShortScenarioDescription(name: String, totalUserCount: Option[Long])

/**
 * A user of the scenario ended at timestamp (epoch millis).
 */
case class UserEndMessage(scenario: String, timestamp: Long)
