package io.ot.stats

/**
 * A finished group (transaction): its group path, start in epoch millis, the summed response time
 * of its requests in millis and its outcome.
 */
case class GroupBlock(groups: List[String], startTimestamp: Long, cumulatedResponseTime: Int, status: Status)
