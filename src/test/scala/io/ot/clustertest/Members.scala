package io.ot.clustertest

import com.typesafe.config.ConfigFactory
import io.ot.*
import org.apache.pekko.actor.typed.ActorSystem

import java.io.File
import java.util.concurrent.{CountDownLatch, TimeUnit}

/** Cluster members for the command tests: started in this JVM as App starts them, or as `ot` processes. */
object Members {

  /** A member with the role and keys that App's `node` / `data` commands set over the conf file. */
  def start(conf: File, port: Int, overrides: String): ActorSystem[App.RootCommand] =
    ActorSystem[App.RootCommand](App.RootBehavior(), "ClusterSystem",
      ConfigFactory.parseString(s"pekko.remote.artery.canonical.port = $port\n$overrides").withFallback(ConfigFactory.parseFile(conf)))

  /** A client as `ot run` / `ot client` starts it, on the given port; returns the latch counted down when the test finishes. */
  def client(className: String, conf: File, port: Int): (ActorSystem[App.RootCommand], CountDownLatch) = {
    val finished = new CountDownLatch(1)
    (App.startupTest(className, conf, port, "", onTestFinished = () => finished.countDown()), finished)
  }

  /** `ot <args>` as a process of the test classpath, in the repository root. */
  def ot(args: String*): Process =
    new ProcessBuilder((List(s"${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"), "io.ot.App") ++ args)*)
      .redirectErrorStream(true).redirectOutput(new File(s"target/ot-${args.head}-${System.nanoTime}.out")).start()

  def await(l: CountDownLatch, seconds: Int): Boolean = l.await(seconds, TimeUnit.SECONDS)
}
