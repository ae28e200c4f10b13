/*
 * Starts a single-node KRaft Kafka broker on free local ports and runs KafkaScript through
 * KafkaDebug against it, with a producer component kb and a consumer component consumer.kb. The
 * script's callbacks copy what receive and get returned, and the headers, into the shared seen
 * map. The test checks those values and looks for a Kafka lags record among the run's records. The
 * lag-close test reuses startBroker.
 */
package io.ot.conndatatest

import io.ot.*
import io.ot.api.ThinkTime
import io.ot.builder.*
import io.ot.commons.session.TestContext
import kafka.server.{KafkaConfig, KafkaRaftServer}
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.utils.Time
import org.junit.Assert.*
import org.junit.Test

import java.io.{FileOutputStream, PrintStream}
import java.nio.file.Files
import java.util.Properties
import scala.collection.mutable
import scala.concurrent.duration.*

/** A script as a user writes it: two sends (key, header), then a receive and a get of them. */
class KafkaScript extends Script {
  /**
   * The key header is built from ${keyPrefix}, which the test sets to k, so the first record's key
   * is k1. Receive and get both store into the holder got, and each callback copies it out at
   * once, so the two reads are kept apart as got and got2.
   */
  def load: Load = Load(
    "send" -> Load(
      KafkaSend("kb:orders", body = "first", headers = Map("key" -> "${keyPrefix}1", "source" -> "ot")),
      KafkaSend("kb:orders", body = "second", headers = Map("key" -> "${keyPrefix}2", "source" -> "ot"))),
    // stays a few stat periods so that the lag monitor's reply is reported
    () => ThinkTime(3.seconds),
    "receive" -> Load(KafkaReceive("kb:orders", Map("holder" -> "got")),
      (tc: TestContext) => KafkaScriptTest.seen ++= Seq("got" -> tc.any("got"),
        "key" -> tc.response.headersGet("key").orNull, "source" -> tc.response.headersGet("source").orNull)),
    "get" -> Load(KafkaGet("kb:orders", Map("holder" -> "got")),
      (tc: TestContext) => KafkaScriptTest.seen += "got2" -> tc.any("got"))
  )
}

class KafkaDebug extends DebugScenario {
  override val script: ScriptObj = () => new KafkaScript
  override val testersNum: Int = 1
  override val requestsNum: Int = 2
  override val openThrottle: FiniteDuration = 0.seconds
  override val runImmediately: Boolean = true
  override val statPeriod: FiniteDuration = 1.second
}

object KafkaScriptTest {
  /**
   * Shared with the script's callbacks and never cleared between runs.
   */
  val seen = mutable.Map[String, Any]()

  /** A one-node Kafka broker and controller (KRaft) on 127.0.0.1; returns it and its port. */
  def startBroker(): (KafkaRaftServer, Int) = {
    // One port for the PLAINTEXT client listener, one for the controller quorum.
    val (port, cport) = (TestKit.freePort(), TestKit.freePort())
    val dir = Files.createTempDirectory("kafka")
    val props = new Properties()
    // One node plays both broker and controller, so every replication factor and ISR is 1; one
    // partition keeps the topic's records in order, and a zero rebalance delay lets the group
    // consumer join at once.
    Seq("process.roles" -> "broker,controller", "node.id" -> "1",
      "controller.quorum.voters" -> s"1@127.0.0.1:$cport", "controller.listener.names" -> "CONTROLLER",
      "listeners" -> s"PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$cport",
      "listener.security.protocol.map" -> "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
      "log.dirs" -> dir.toString, "num.partitions" -> "1", "offsets.topic.replication.factor" -> "1",
      "offsets.topic.num.partitions" -> "1", "transaction.state.log.replication.factor" -> "1",
      "transaction.state.log.min.isr" -> "1", "group.initial.rebalance.delay.ms" -> "0"
    ).foreach(props.put(_, _))
    val file = dir.resolve("server.properties")
    val out = new FileOutputStream(file.toFile)
    try props.store(out, "") finally out.close()
    // A KRaft log directory must be formatted with a cluster id before the server starts; a fresh
    // random id suits the new directory.
    kafka.tools.StorageTool.execute(Array("format", "-t", Uuid.randomUuid.toString, "-c", file.toString), new PrintStream(System.out))
    val server = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM)
    server.startup()
    (server, port)
  }
}

class KafkaScriptTest {

  @Test def sendReceiveGetAndTheLagReplyReachTheScriptAndTheStats(): Unit = {
    val (broker, port) = KafkaScriptTest.startBroker()
    try {
      // group.id and the earliest offset reset go into both components, so the consumer reads the
      // topic from its first record.
      val common = s""""bootstrap.servers=127.0.0.1:$port", "group.id=ot", "auto.offset.reset=earliest",
        "key.deserializer=org.apache.kafka.common.serialization.StringDeserializer",
        "value.deserializer=org.apache.kafka.common.serialization.StringDeserializer""""
      val records = TestKit.runTest("io.ot.conndatatest.KafkaDebug",
        s"""app.vars.keyPrefix = "k"
           |app.kafka = [
           |  {componentName = "kb", config = [$common,
           |    "key.serializer=org.apache.kafka.common.serialization.StringSerializer",
           |    "value.serializer=org.apache.kafka.common.serialization.StringSerializer"]},
           |  {componentName = "consumer.kb", config = [$common]}]""".stripMargin)
      assertFalse("requests failed", Client.existsError)
      assertEquals("first", KafkaScriptTest.seen("got"))
      assertEquals("k1", KafkaScriptTest.seen("key"))
      assertEquals("ot", KafkaScriptTest.seen("source"))
      assertEquals("second", KafkaScriptTest.seen("got2"))
      // The lag monitor's reply shows up as a REQUEST record named Kafka lags, with the topic as
      // the next field.
      assertTrue("no lag reported", records.exists(_.startsWith("REQUEST\tKafka lags\tkb:orders\t")))
    } finally broker.shutdown()
  }
}
