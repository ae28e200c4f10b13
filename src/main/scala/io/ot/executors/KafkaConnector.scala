/*
 * A Pekko actor either publishes records to a Kafka topic or reads them from it on behalf of a
 * script runner, with a companion object that splits colon-separated endpoints into topic, broker
 * and partitions. OpenConnector builds a producer or a consumer from properties keyed by the
 * broker. A producer is announced at once with OpenedConnector. A consumer subscribes and drives a
 * self-sent Consume loop that fills a buffer, and it is announced only after the first records
 * arrive. Each Execute then either sends one record asynchronously or hands one buffered record to
 * the script runner, attaching a ConnectorStat when a transaction name is given. Close shuts the
 * clients and stops the actor.
 */
package io.ot.executors

import io.ot.api.{Execute, OTKafka, OTRequest, OpenConnector, OpenedConnector}
import io.ot.api.annotation.ConnectorAnn
import io.ot.api.exception.ActionException
import io.ot.api.model.{ModelParser, SimpleMessage}
import io.ot.{Close, ConnectorStat, Library}
import io.ot.executors.KafkaConnector.{getDsName, parseEndpoint}
import io.ot.executors.helper.NamePrefix
import io.utils.Util
import org.apache.kafka.clients.consumer.{Consumer, ConsumerRecord, KafkaConsumer}
import org.apache.kafka.clients.producer.{Callback, KafkaProducer, Producer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.header.Header
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.apache.pekko.event.Logging

import java.util
import scala.annotation.unused
import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration
import scala.collection.JavaConverters.asScalaIteratorConverter

@unused
class KafkaConnector(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean) extends Actor {

  import io.ot.executors.KafkaConnector.name
  import io.ot.Scripter.{Closed, TestFailure}
  import scala.concurrent.duration.DurationInt

  val log   = Logging(context.system, this)
  var state = 0
  var countRequests = -1
  /**
   * Set by Close so that a Consume message already queued does not poll a consumer that has been
   * closed.
   */
  var closed        = false
  var savedExecute: Execute = null
  var execute: Execute = null
  /**
   * True from subscribe until the first non-empty poll; while true, the connect timeout keeps
   * being checked against conStart.
   */
  var opening: Boolean    = false
  /**
   * Broker part of the url, used to pick Library.kafkaProperties and sent with every producer stat
   * tuple.
   */
  var dsName              = ""

  var consumer: Consumer[String,String] = null
  var producer: Producer[String,String] = null

  var request: OTKafka  = null
  var requestTemplate   = ""
  // polled records together with the per-record poll time in nanoseconds
  val buffer            = mutable.Queue[(ConsumerRecord[String, String], Long)]()
  /**
   * Start of opening in nanoseconds, left at 0 when connectTimeout is not positive.
   */
  var conStart          = 0L
  var topic             = ""

  case object Consume

  /**
   * Holds the values of one send so the producer callback, which runs later, reports against that
   * call's start time and size.
   */
  case class ExtReq(start:Long, expectedCode:Int, holder: Option[String], transactionName:String, timeout:FiniteDuration, size: Int, execute: Execute, id:String, url:String)

  override def receive: Receive = {
    case ex@Execute(req, transactionName, template, id) =>
      requestTemplate = template
      execute = ex
      try {
        // A request of another type fails this cast and ends up in the catch below as a
        // TestFailure.
        run(req.asInstanceOf[OTKafka], transactionName, id)
      } catch {
        case e: Throwable =>
          log.error("run execution error!", e)
          scriptRunner ! TestFailure(e)
      }

    case OpenConnector(req, _) =>
      if (log.isDebugEnabled)
        log.debug(s">>>>KafkaClient $testerNum got OpenConnectors")
      try {
        request = req.asInstanceOf[OTKafka]
        dsName = getDsName(request.url)
        conStart = if (request.connectTimeout.asInstanceOf[Long] > 0) System.nanoTime() else 0L
        if (request.send) {
          producer = new KafkaProducer[String, String](Library.kafkaProperties(dsName))
        } else {
          // Works on a clone so that the group.id put lands in a copy, not in the Properties
          // object that Library.kafkaProperties returned.
          val props: util.Properties = Library.kafkaProperties(dsName).clone().asInstanceOf[util.Properties]
          if (request.group != null)
            props.put("group.id", request.group)
          consumer = new KafkaConsumer[String, String](props)
        }
        if (request.connectTimeout.asInstanceOf[Long] > 0) {
          // Elapsed milliseconds since conStart; with connectTimeout 500 and 600 ms spent building
          // the client, opening fails.
          val time = (System.nanoTime() - conStart) / 1000000
          if (time > request.connectTimeout.asInstanceOf[Long]) throw ActionException("connection timeout!")
        }
        if (request.send) {
          scriptRunner ! OpenedConnector(request.url, self, name)
          log.debug(s">>>>KafkaClient $testerNum send OpenedConnector to $scriptRunner")
        } else {
          // Only the topic is used; any partitions in the url are parsed but not assigned.
          val (topic0, _, _) = parseEndpoint(request.url)
          topic = topic0
          consumer.subscribe(util.Arrays.asList(topic0))
          opening = true
          // OpenedConnector for a reader is deferred to the Consume handler, after records have
          // arrived.
          self ! Consume
        }
      } catch {
        case e: Throwable =>
          log.error(s">>>>Kafka $testerNum Open error!", e)
          scriptRunner ! TestFailure(e)
          // After reporting the failure the client is closed and the actor stops itself.
          if (producer != null) producer.close()
          if (consumer != null) consumer.close()
          self ! PoisonPill
      }

    case Consume =>
      if (!closed)
        try {
          val start   = System.nanoTime()
          // The pulling value is the poll timeout in milliseconds.
          val records = consumer.poll(java.time.Duration.ofMillis(request.pulling.asInstanceOf[Long]))
          // Average poll time per record, e.g. a 30 ms poll returning 3 records gives 10 ms each.
          val time    = if (records.isEmpty) 0L else (System.nanoTime() - start) / records.count()
          records.forEach { record =>
            buffer += Tuple2(record, time)
            val key     = record.key
            val value   = record.value()
            val hs      = record.headers()
            if (log.isDebugEnabled) log.debug(s">>>>Kafka $testerNum put key $key value $value headers $hs to buffer(${buffer.size})")
          }
          if (opening && buffer.nonEmpty) {
            if (request.connectTimeout.asInstanceOf[Long] > 0) {
              val time = (System.nanoTime() - conStart) / 1000000
              if (time > request.connectTimeout.asInstanceOf[Long]) throw ActionException("Connection timeout!")
              else None
            } else None
            opening = false
            scriptRunner ! OpenedConnector(request.url, self, name, send = false)
            val group = if (request.group != null) s"group ${request.group} " else ""
            log.debug(s">>>>KafkaClient $testerNum ${group}send OpenedConnector to $scriptRunner")
          } else None
          // While no record has arrived yet, the open still fails once connectTimeout passes,
          // naming the topic.
          if (opening && request.connectTimeout.asInstanceOf[Long] > 0) {
            val time = (System.nanoTime() - conStart) / 1000000
            if (time > request.connectTimeout.asInstanceOf[Long]) throw ActionException(s"Connection timeout! There are not events in the topic '$topic'!")
            else None
          } else None
          // Polling continues only while the buffer is below bufferSize; run sends Consume again
          // after it dequeues.
          if (buffer.size < request.bufferSize) self ! Consume else None
        } catch {
          case e: Throwable =>
            if (opening) log.error(s">>>>Kafka $testerNum Open error!", e)
            else log.error(s">>>>Kafka $testerNum pull error!", e)
            scriptRunner ! TestFailure(e)
            consumer.close()
            self ! PoisonPill
        }

    case Close =>
      closed = true
      if (producer != null)
        producer.close()
      if (consumer != null)
        consumer.close()
      scriptRunner ! Closed
      log.debug(s">>>>Kafka $testerNum closed")
      self ! PoisonPill

    case x =>
      log.warning(s"KafkaClientConnector got the undefended message $x")
  }

  def run(request: OTKafka, transactionName: String, id: String): Unit = {
    val (topic, _, _) = parseEndpoint(request.url)
    // An empty transaction name gives a zero timeout, and to == 0 turns the timeout check off.
    val timeout = if (transactionName.isEmpty) 0.second else FiniteDuration.apply(request.timeout.asInstanceOf[Long], "milli")
    val to = timeout.toNanos
    countRequests += 1
    if (request.send) {
      val body = ModelParser.notNullOrElse(request.body, "")
      // Size is counted in String characters: body, key, and every header name and value.
      var size = body.length + request.key.length
      val headers = new util.ArrayList[Header]()
      request.headers.foreach(kv => {
        size += kv._1.length + kv._2.length
        headers.add(new RecordHeader(kv._1, kv._2.getBytes))
      })
      val er = ExtReq(System.nanoTime(), 0, None, transactionName, timeout, size, execute, id, request.url)
      // A null partition leaves the choice of partition to the producer.
      val record   = new ProducerRecord[String, String](topic, null, request.key, body, headers)
      val callBack = new Callback {
        // Runs when the broker acknowledges or rejects the record; a late acknowledgement yields
        // an error stat stamped with the current time.
        override def onCompletion(r: RecordMetadata, e: Exception): Unit =
          if (e != null) {
            log.error(s">>>>Kafka $testerNum send error!", e)
            scriptRunner ! TestFailure(e)
          } else {
            val time  = System.nanoTime() - er.start
            val cs: Option[ConnectorStat] =
              if (er.transactionName.nonEmpty)
                Some(
                if (to == 0 || time <= to)
                  ConnectorStat(time, er.size, 1, er.transactionName, error = false, "", id, er.url, er.start, "")
                else
                  ConnectorStat(time, er.size, 1, s"${er.transactionName} error", error = true, s" - timeout $timeout error", id, er.url, er.start, Util.currentTime)
              )
              else None
            // The leading 1 and dsName go with the optional stat to the script runner.
            scriptRunner ! Tuple3(1, dsName, cs)
          }
      }
      producer.send(record, callBack)
    } else {
      // The exception is thrown and caught here only so that it is logged and reported; the actor
      // keeps running.
      if (buffer.isEmpty) {
        try {
          throw ActionException(s"Kafka $testerNum no events for read!")
        } catch {
          case e: Throwable =>
            log.error("run execution error!", e)
            scriptRunner ! TestFailure(e)
        }
      } else {
        val (record, time) = buffer.dequeue()
        // Restarts the Consume loop, which stopped when the buffer was full.
        if (buffer.size < request.bufferSize) self ! Consume
        // Backdates the start by the record's share of poll time, so the stat's start plus time
        // lands at now.
        val start   = System.nanoTime() - time
        val key     = record.key
        val value   = record.value()
        val hs      = record.headers().iterator().asScala
        // Received size: value, key, and each header's name and value plus 2; value "abc", key
        // "k", header "h"->"xy" gives 3+1+1+2+2 = 9.
        var rb      = if (value != null) value.length else 0
        val beg = if(key != null) {
          rb += key.length
          Map("key" -> key)
        }
        else Map.empty[String, String]
        // Headers are added after the record key, so a header named "key" replaces it, and a
        // repeated header name keeps its last value.
        val m = beg ++ hs.map { h =>
          rb += h.key.length + h.value.length + 2
          h.key -> new String(h.value)
        }.toMap
        val cs =
          if (transactionName.nonEmpty)
            // The timeout compares the record's per-record poll time, not the time spent in this
            // call.
            Some(
              if (time > to && to > 0)
                ConnectorStat(time, 10, rb, s"$transactionName error", error = true, s" - timeout $timeout error", id, request.url, start, Util.currentTime)
              else
                ConnectorStat(time, 10, rb, transactionName, error = false, "", id, request.url, start, "")
            )
          else None
        // A null holder is sent as an empty string.
        val holder = if (request.holder == null) "" else request.holder
        val sm = Tuple3(SimpleMessage(value, m), holder, cs)
        scriptRunner ! sm
        if (log.isDebugEnabled) log.debug(s">>>>Kafka $testerNum send  $sm to $scriptRunner")
      }
    }
  }

}

@unused
@ConnectorAnn(name = "kafka")
object KafkaConnector extends io.ot.api.Connector with NamePrefix {

  lazy val log = org.slf4j.LoggerFactory.getLogger(KafkaConnector.getClass)

  override val name: String = "kafka"

  /**
   * Each tester gets its own actor instance, bound to the script runner that will receive its
   * replies.
   */
  override def executorProps(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean): Props = Props(new KafkaConnector(testerNum, scriptRunner, statTemplate))

  /**
   * Connectors are keyed by the full url, so requests with the same endpoint share a key.
   */
  override def key(request: OTRequest, idStep: Int): String = request.asInstanceOf[OTKafka].url

  def getDsName(url: String): String = {
    val (_, broker, _) = parseEndpoint(url)
    broker
  }

  def parseEndpoint(endpoint:String):(String, String, Seq[Int]) = {
    // Partitions are digits joined by ',' or '-'; "0-2,5" is split on both and yields Seq(0, 2,
    // 5).
    val partitionsPattern = """^(\d+(?:(?:,|\-)\d+)*)$""".r
    endpoint.split(":").toList match {
      // A bare broker gives an empty topic and no partitions.
      case List(broker)                               => ("", broker, Seq.empty)
      case List(broker, topic)                        => (topic, broker, Seq.empty)
      case List(broker, topic, partitionsPattern(p))  => (topic, broker, p.split("[,-]").toList.map(_.toInt))
      // More than three parts, or a third part that is not a partition list, is rejected.
      case _  => throw ActionException(
        s"Wrong endpoint: $endpoint. \n" +
        s"Endpoint format is: kafka:<Broker>:<Topic>:<Partitions, separated by '-' or ','>")
    }
  }
}
