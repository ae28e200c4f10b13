/*
 * Reads named statistics from a mutable sorted report keyed by transaction; implementers supply
 * threshold as (Boolean, String) pairs and may collect causes.
 */
package io.ot

import io.ot.Client.TransactionStatData

import scala.collection.mutable

trait Threshold {

  var rep: mutable.SortedMap[String, TransactionStatData]

  def stat(
      key:String,
      transaction: String = Client.allTransactionsName
    ): Double = {
    val TransactionStatData(Client.StatData(_, sb, rb, resp, dev, min, max, proc, count, countError, errors, start, finish), requestStat) = rep(transaction)
    key match {
      case "mean" => resp
      case "rps" =>
        // Example: finish-start 2,000,000,000 gives interval 2000, so 100 total requests yield
        // 100*(1000/2000) = 50; equal start and finish give infinity or NaN.
        val interval = (finish-start) / 1000000.0
        (count+countError)*(1000/interval)
      case "count" => count
      case "countError" => countError
      case "sb" => sb
      case "rb" => rb
      case "min" => min
      case "max" => max
      case "dev" => dev

      // Any other key is looked up in proc, defaulting to 0.0.
      case _ => proc.getOrElse(key, 0.0)
    }
  }

  def threshold:Array[(Boolean, String)]

  val causes:mutable.Buffer[String] = mutable.Buffer()
}
