/*
 * Round-trips cluster messages through the serializer the test config binds, by finding a
 * serializer for each message and deserializing its bytes with that serializer's identifier and
 * manifest. Case objects and messages holding ActorRefs and maps must come back equal. Throwable
 * fields are checked by message and cause instead, since exceptions are not compared by value.
 */
package io.ot.clustertest

import com.typesafe.config.ConfigFactory
import io.ot.*
import io.ot.api.exception.ActionException
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.adapter.*
import org.apache.pekko.serialization.{SerializationExtension, Serializers}
import org.junit.Assert.*
import org.junit.Test

/** Messages between cluster members go through the serializer that conf/application.conf binds. */
class WireTest {

  @Test def messagesBetweenMembersSurviveTheConfiguredSerializer(): Unit = {
    // Port 0 lets the OS pick a free remote port, so this system can start beside other members.
    val system = ActorSystem(Behaviors.empty[Any], "ClusterSystem", ConfigFactory.parseFile(TestKit.config("pekko.remote.artery.canonical.port = 0")))
    try {
      val ser = SerializationExtension(system.toClassic)
      def roundTrip[T <: AnyRef](m: T): T = {
        val s = ser.findSerializerFor(m)
        ser.deserialize(ser.serialize(m).get, s.identifier, Serializers.manifestFor(s, m)).get.asInstanceOf[T]
      }
      // Dead-letter refs give real ActorRefs of the message types without spawning any actor.
      val node = system.deadLetters[TestersNode.NodeCommand]
      val reply = system.deadLetters[DataSourceService.Response]
      // case objects, ActorRefs in tuples, Map[String, Any]
      List(Client.StoppedTester, TestersNode.StopNode, DataSourceService.Timeout,
        Client.TestFinish(node, Set(("fam", "csv", "users", reply))),
        DataSourceService.JobResult(Map("name" -> "alice", "n" -> 1)),
        DataSourceService.Open("csv", "users", Map("headers" -> List("a", "b")), 1, reply)
      ).foreach(m => assertEquals(m, roundTrip(m)))
      // a Throwable field keeps its message and cause
      val e = roundTrip(DataWorker.Error(ActionException("no file", new MatchError("x")))).e
      assertEquals("no file", e.getMessage)
      // The cause is compared by message, built the same way, because the deserialized cause is a
      // new object.
      assertEquals(new MatchError("x").getMessage, e.getCause.getMessage)
      assertEquals("no node", roundTrip(Client.OpenFailure(ActionException("no node"), node)).ex.getMessage)
    } finally system.terminate()
  }
}
