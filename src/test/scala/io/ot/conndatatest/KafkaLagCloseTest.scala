/*
 * Sends one Kafka message with a client config that has no group.id, waits past two stat periods
 * and then checks through JMX that no Kafka consumer is left registered. Kafka consumers register
 * an app-info MBean while open and remove it on close, so an empty query means the lag monitor's
 * consumer was closed.
 */
package io.ot.conndatatest

import io.ot.*
import io.ot.api.ThinkTime
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import scala.concurrent.duration.*

/** One send, then a wait of two stat periods. */
class KafkaSendScript extends Script {
  /**
   * The two-second think time spans two of KafkaSendDebug's one-second stat periods, giving the
   * lag monitor time to run its check.
   */
  def load: Load = Load("send" -> Load(KafkaSend("kb:lags", body = "one")), () => ThinkTime(2.seconds))
}

class KafkaSendDebug extends DebugScenario {
  override val script: ScriptObj = () => new KafkaSendScript
  override val testersNum: Int = 1
  override val requestsNum: Int = 3
  override val openThrottle: FiniteDuration = 0.seconds
  override val runImmediately: Boolean = true
  override val statPeriod: FiniteDuration = 1.second
}

class KafkaLagCloseTest {

  /** kb's config has no group.id, so the lag monitor's check fails: the monitor stops and closes its consumer. */
  @Test def aFailedLagCheckClosesTheConsumer(): Unit = {
    val (broker, port) = KafkaScriptTest.startBroker()
    try {
      TestKit.runTest("io.ot.conndatatest.KafkaSendDebug",
        s"""app.kafka = [{componentName = "kb", config = ["bootstrap.servers=127.0.0.1:$port",
           |  "key.serializer=org.apache.kafka.common.serialization.StringSerializer",
           |  "value.serializer=org.apache.kafka.common.serialization.StringSerializer",
           |  "key.deserializer=org.apache.kafka.common.serialization.StringDeserializer",
           |  "value.deserializer=org.apache.kafka.common.serialization.StringDeserializer"]}]""".stripMargin)
      assertFalse("requests failed", Client.existsError)
      // The pattern matches every consumer app-info MBean in this JVM, whichever code created it.
      val consumers = ManagementFactory.getPlatformMBeanServer.queryNames(new ObjectName("kafka.consumer:type=app-info,*"), null)
      assertTrue(consumers.toString, consumers.isEmpty)
    } finally broker.shutdown()
  }
}
