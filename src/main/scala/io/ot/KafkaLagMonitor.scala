package io.ot

import org.apache.pekko.actor.typed.ActorRef
import io.ot.api.CheckLag
import io.ot.executors.KafkaConnector.parseEndpoint
import org.apache.kafka.clients.consumer.{Consumer, KafkaConsumer, OffsetAndMetadata}
import org.apache.pekko.actor.{Actor, PoisonPill}
import org.apache.pekko.event.Logging
import org.apache.kafka.common.TopicPartition

import java.util
import java.util.Properties
import scala.jdk.CollectionConverters.{ListHasAsScala, SetHasAsJava}

class KafkaLagMonitor(url: String, client: ActorRef[Client.ClientCommand]) extends Actor {
  import Client._

  case object Consume

  val log = Logging(context.system, this)

  var state: Int = 0

  var consumer: Consumer[String, String] = _
  var topic = ""
  var topicPartitions: Set[TopicPartition] = _
  var jtopicPartitions: util.Set[TopicPartition] = _
  var partitionInfos: util.List[org.apache.kafka.common.PartitionInfo] = _

  override def receive: Receive = {
    case CheckLag =>
      if (log.isDebugEnabled)
        log.info(">>>>KafkaLagMonitor " + url + " CheckLag")
      try {
        // The consumer is built once, on the first CheckLag, and reused by later checks;
        // partitions are looked up until the topic is found (a send may create it later).
        if ((partitionInfos == null) || partitionInfos.isEmpty) {
          val (topic: String, dsName: String, _) = parseEndpoint(url)
          this.topic = topic

          // The consumer gets its own copy of the shared properties for dsName.
          val props = Library.kafkaProperties(dsName).clone().asInstanceOf[Properties]
          if (consumer == null) this.consumer = new KafkaConsumer[String, String](props)

          // Получим список разделов топика
          partitionInfos = consumer.partitionsFor(topic)
          if ((partitionInfos == null) || partitionInfos.isEmpty) {
            log.error("Топик " + topic + " не найден или пуст.")
          } else {
            topicPartitions = partitionInfos.asScala.map { partitionInfo =>
              new TopicPartition(partitionInfo.topic, partitionInfo.partition)
            }.toSet
            jtopicPartitions = topicPartitions.asJava
            // Every partition is assigned by hand, so committed and endOffsets can be queried
            // without polling.
            consumer.assign(jtopicPartitions)
          }
        }

        if ((partitionInfos != null) && !partitionInfos.isEmpty) {
          // Совершим запрос к кафке в обход поллинга для получения офсетов
          val committedOffsets: util.Map[TopicPartition, OffsetAndMetadata] = consumer.committed(jtopicPartitions)

          // Получаем последние сдвиги
          val endOffsets = consumer.endOffsets(jtopicPartitions)

          // И вычисляем отставание
          var totalLag: Long = 0L
          topicPartitions.foreach { tp =>
            val endOffset: Long = endOffsets.getOrDefault(tp, 0L)
            // A partition with no committed offset counts from 0, so its whole end offset is lag:
            // end 500 with no commit gives 500.
            val committedOffset: Long = Option(committedOffsets.get(tp)) match {
              case Some(meta) => meta.offset
              case None => 0L
            }
            // Clamped at zero, so a commit ahead of the end offset (end 100, committed 120) adds
            // 0, not -20.
            val lag = math.max(0L, endOffset - committedOffset)
            totalLag += lag
          }

          if (log.isDebugEnabled)
            log.info(url + " lag=" + totalLag)
          client ! KafkaLagReply(url, totalLag)
        } else {
          log.error("Топик " + topic + " не найден или пуст.")
        }
      } catch {
        // Any failure closes the consumer and stops this actor; a new CheckLag then has to go to a
        // new monitor.
        case e: Throwable =>
          log.error(e, ">>>>KafkaLagMonitor " + url + " error!")
          if (consumer != null) consumer.close()
          // в случае ошибки умираем
          self ! PoisonPill
      }
    case Close =>
      if (consumer != null) {
        consumer.close()
      }
      log.info(">>>>KafkaLagMonitor " + url + " closed")
      // The consumer is closed before the actor stops itself.
      self ! PoisonPill
    case m => log.error("KafkaLagMonitor got the undefended message " + m)
  }
}
