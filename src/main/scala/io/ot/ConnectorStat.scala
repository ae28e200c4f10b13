/*
 * Timing, byte counts and error details of one connector request, as reported back to a Scripter.
 */
package io.ot

import io.ot.Client.RequestStat

case class ConnectorStat(time: Long,
                         sb: Long,
                         rb: Long,
                         transactionName: String,
                         error: Boolean,
                         msg: String,
                         id: String,
                         url: String,
                         start: Long,
                         timeError: String) {
  /**
   * A successful request counts as one success and zero failures, and a failed one the reverse;
   * only a failed request carries an (id, timeError, msg) error entry, and the end time is start
   * plus time.
   */
  def toRequestStat = RequestStat(start, start + time, if (error) 0 else 1, if (error) 1 else 0, url, if (error) List((id, timeError, msg)) else Nil, time, sb, rb)
}
