/*
 * Starts one node of a Pekko load-testing cluster, choosing its role from the command line (run,
 * client, node, data or stop). For each command it first sets a timestamped log name and loads a
 * logback file, then builds a config that overlays port, role and mode settings on the main config
 * file, and starts the actor system "ClusterSystem". RootBehavior runs on every node: it gives
 * each data source family a cluster singleton service that routes to that family's workers, then
 * spawns the compute service, a data worker or the client according to the node's role. The
 * object's mutable fields (families, handlers) are read by RootBehavior during its setup, so they
 * must be assigned before the ActorSystem is created.
 */
package io.ot

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import com.typesafe.config.ConfigFactory
import io.ot.monitor.TestMonitor
import javafx.application.{Application, Platform}
import org.apache.commons.io.FileUtils
import org.apache.pekko.actor.typed._
import org.apache.pekko.actor.typed.receptionist.{Receptionist, ServiceKey}
import org.apache.pekko.actor.typed.scaladsl.{Behaviors, Routers}
import org.apache.pekko.cluster.typed._
import org.slf4j.LoggerFactory
import scopt.OParser

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import scala.util.Try

object App {
  /**
   * Messages the client sends to the root actor; it can only do so when it got a root reference,
   * which happens only when an end-of-test handler is set.
   */
  sealed trait RootCommand
  case object TestFinished extends RootCommand
  case class TestError(e: Throwable) extends RootCommand

  object RootBehavior {
    def apply(): Behavior[RootCommand] = Behaviors.setup[RootCommand] { ctx =>
      // Publishes the system config through Library so code that isn't an actor can read it.
      Library.config = ctx.system.settings.config
      val cluster = Cluster(ctx.system)
      // Built from App.families as it is at system start. An empty list gives no keys, no
      // singletons and an empty proxy map.
      workerServiceFamilies = families.map(key => key -> ServiceKey[DataWorker.Command](key)).toMap
      // Singletons run only on nodes with the "data" role; nodes with other roles still call init
      // below and get a proxy.
      val singletonSettings = ClusterSingletonSettings(ctx.system).withRole("data")
      val dataProxies = families.map { key =>
        val serviceSingleton = SingletonActor(Behaviors.setup[DataSourceService.Command] { ctx1 =>
          // The router sees every worker registered under this family's key. Consistent hashing on
          // replyTo's string sends requests with the same reply address to the same worker as long
          // as the set of workers is unchanged.
          val workersRouter = ctx1.spawn(Routers.group(workerServiceFamilies(key))
            .withConsistentHashingRouting(1, mapping = _.replyTo.toString), s"${key}Router")
          DataSourceService(workersRouter)
        }, s"${key}DataService")
          .withStopMessage(DataSourceService.Stop)
          .withSettings(singletonSettings)
        // Every node calls init for every family, so each role gets a proxy per family to pass to
        // its actors.
        key -> ClusterSingleton(ctx.system).init(serviceSingleton)
      }.toMap

      // The roles are checked in this order and only the first match spawns an actor; each startup
      // method sets exactly one role.
      if (cluster.selfMember.hasRole("compute")) {
        val weight = ctx.system.settings.config.getDouble("node.weight")
        val service = ctx.spawn(TestersNode(weight, dataProxies), "TestService")
        ctx.system.receptionist ! Receptionist.Register(TestServiceKey, service)
      }
      else if(cluster.selfMember.hasRole("data")) {
        val family = ctx.system.settings.config.getString("node.family")
        // A data node's family must be listed in families: otherwise workerServiceFamilies(family)
        // throws NoSuchElementException here.
        val worker = ctx.spawnAnonymous(DataWorker(family), DispatcherSelector.blocking())
        ctx.system.receptionist ! Receptionist.Register(workerServiceFamilies(family), worker)
      }
      else if (cluster.selfMember.hasRole("client")) {
        val name = ctx.system.settings.config.getString("test-service.name")
        val rps = ctx.system.settings.config.getDouble("test-service.rps")
        // Passes itself as root only when an end-of-test handler exists. The command-line paths
        // call startupTest without one, so there the client gets null.
        ctx.spawn(Client(name, dataProxies, rps = rps, root = if (onTestFinished != null) ctx.self else null), "Client")
      }
      // The root actor stays alive after either message; TestError always reaches onTestError,
      // which by default prints the stack trace.
      Behaviors.receiveMessage {
        case TestFinished => if (onTestFinished != null) onTestFinished()
          Behaviors.same
        case TestError(e) => onTestError(e)
          Behaviors.same
      }
    }
  }

  /**
   * Compute nodes register their TestersNode service under this key with the receptionist.
   */
  val TestServiceKey = ServiceKey[TestersNode.NodeCommand]("TestService")
  var families: List[String] = List()
  /**
   * Null until RootBehavior's setup fills it.
   */
  var workerServiceFamilies : Map[String, ServiceKey[DataWorker.Command]] = _
  var environment: String = ""
  var runTag: String = ""
  var configName: String = ""
  var name: String = ""
  var compile: Boolean = false
  val all = "__all"

  private def emptyOnTestFinished(): Unit =  println("Обработчик: test завершен!")

  private def emptyOnTestError(e: Throwable): Unit =  {
    println("Обработчик: test не завершен, ошибка")
    e.printStackTrace()
  }

  /**
   * Null means no end-of-test handler; startupTest overwrites both handlers each time it is
   * called.
   */
  private var onTestFinished: () => Unit = _
  private var onTestError: Throwable => Unit = emptyOnTestError

  /**
   * Prints every JVM system property before parsing, so each log starts with the environment.
   */
  def main(args: Array[String]): Unit = {
    val prs = System.getProperties
    println("System Properties...")
    prs.stringPropertyNames().forEach(k => {
      println(s"$k: ${prs.getProperty(k)}")
    })
    println("///////////////")
    // Defaults when an option is absent: port 25251, ./conf/logback.xml, ./conf/application.conf,
    // weight 100 and the "scenarios" package.
    case class Config( className: String = "", port: Int = 25251,
                       log: File = new File("./conf/logback.xml"), setLog: Boolean = false,
                       config: File = new File("./conf/application.conf"),
                       scriptsDir: File = new File("./"),
                       mode: String = "",
                       test: Boolean = false,
                       nodeWeight: Double = 100,
                       family: String = "", families: String = "",
                       defaultPackage: String = "scenarios",
                       showMonitor: Boolean = true,
                       report: Boolean = false,
                       appConfig: String = "",
                       compile: Boolean = false,
                       rps: Double = 0, rph: Int = 0)
    //noinspection TypeAnnotation
    val builder = OParser.builder[Config]
    // Each command sets mode and has its own child options; -l, -c and -d are global options.
    val parser = {
      import builder._
      OParser.sequence(
        programName("ot"),
        head("Load tester cluster", ""),
        cmd("run").action((_, c) => c.copy(mode = "run")).
          text("Run scenario. Options for running a scenario:").
          children(
            opt[String]('s', "scenario").required().valueName("<name>").action((x, c) => c.copy(className = x)).
              text("Scenario or script class name"),
            opt[Int]('p', "port").action((x, c) => c.copy(port = x)).
              text("Node port. If 0, it will be any free port. Default value is 25251"),
            opt[String]("app-config").abbr("ac").action((x, c) => c.copy(appConfig = x)).
              text("Application configuration file"),
            opt[Unit]('n', "NoMonitor").action((_, c) => c.copy(showMonitor = false)).
              text("Do not display the graphical monitor"),
            opt[Unit]('r', "report").action((_, c) => c.copy(report = true)).text("Generate a report"),
            opt[String]('f', "families").action((x, c) => c.copy(families = x)).
              text("Comma-separated list of data source families"),
            opt[Double]("rps").action((x, c) => c.copy(rps = x)).
              text("Requests per second for script debugging"),
            opt[Int]("rph").action((x, c) => c.copy(rph = x)).
              text("Requests per hour for script debugging"),
          ),
        cmd("client").action((_, c) => c.copy(mode = "client")).text("Run client:").children(
          opt[Int]('p', "port").action((x, c) => c.copy(port = x)).
            text("Node port. If 0, it will be any free port. Default value is 25251"),
          opt[String]('a', "families").action((x, c) => c.copy(families = x)).
            text("Comma-separated list of data source families"),
        ),
        cmd("node").action((_, c) => c.copy(mode = "node")).
          text("Run node. Options for running a node:").
          children(
            opt[Int]('p', "port").action((x, c) => c.copy(port = x)).
              text("Node port. If 0, it will be any free port. Default value is 25251"),
            opt[String]("app-config").abbr("ac").action((x, c) => c.copy(appConfig = x)).
              text("Application configuration file"),
            opt[Double]('w', "weight").action((x, c) => c.copy(nodeWeight = x)).
              text("Node weight. Default value is 100"),
            opt[String]('a', "families").action((x, c) => c.copy(families = x)).
              text("Comma-separated list of data source families"),
          ),
        cmd("data").action((_, c) => c.copy(mode = "data")).
          text("Run node for a data source. Options:").
          children(
            opt[Int]('p', "port").action((x, c) => c.copy(port = x)).
              text("Node port. If 0, it will be any free port. Default value is 25251"),
            opt[String]("app-config").abbr("ac").action((x, c) => c.copy(appConfig = x)).
              text("Application configuration file"),
            opt[String]('f', "family").action((x, c) => c.copy(family = x)).
              text("Data source family name"),
            opt[String]('a', "families").action((x, c) => c.copy(families = x)).
              text("Comma-separated list of data source families"),
          ),
        cmd("stop").action((_, c) => c.copy(port = 0, mode = "stop")).text("Stop all nodes").children(
          opt[Unit]('t', "test").action((_, c) => c.copy(test = true)).text("Stop the current test")
        ),
        opt[File]('l', "log").valueName("< file>").
          action((x, c) => c.copy(log = x, setLog = true)).
          text("Logback configuration file. Default is ./conf/logback.xml"),
        opt[File]('c', "config").valueName("< file>").
          action((x, c) => c.copy(config = x)).
          text("Configuration file. Default is ./conf/application.conf"),
        opt[String]('d', "defaultPackage").valueName("<name>").
          action((x, c) => c.copy(defaultPackage = x)).
          text("Default scenarios ot. Default is 'scenarios'"),
        help("help").text("Print this usage information")
      )
    }
    // Parse errors and --help yield None, which ends main with nothing started.
    OParser.parse(parser, args, Config()) match {
      case Some(config) =>
        config.mode match {
          case "data" =>
            logName(config.mode)
            loggerReset(config.log)
            val log = LoggerFactory.getLogger(getClass)
            log.info(s"Running data node on port ${config.port}, family: ${config.family}")
            startupData(config.port, config.config, config.family, config.families, config.appConfig)
          case "node" =>
            logName(config.mode)
            loggerReset(config.log)
            val log = LoggerFactory.getLogger(getClass)
            log.info(s"Running compute node on port ${config.port}, weight: ${config.nodeWeight}")
            startupNode(config.port, config.config, config.nodeWeight, config.families, config.appConfig)
          case "run" =>
            // A scenario run names its log after the class. When the class is a debug scenario or
            // script and no -l was given, loggerReset switches to the debug logback file.
            logName(config.className)
            loggerReset(config.log, config.className, config.setLog)
            val log = LoggerFactory.getLogger(getClass)
            log.info(s"Running scenario '${config.className}' on port ${config.port}")
            if(config.showMonitor) {
              Client.showTestMonitor = true
            }
            Client.needReport = config.report
            // A non-zero rph wins over rps and is turned into a per-second rate, e.g. --rph 7200
            // gives 7200/3600.0 = 2.0 requests per second.
            val system = startupTest(config.className, config.config, config.port, config.appConfig, config.families,
              if(config.rph != 0) config.rph/3600.0 else config.rps
            )
            // The test's end exits the process; a system that ends before, as when its setup fails, is a failed run.
            system.whenTerminated.foreach(_ => System.exit(1))(scala.concurrent.ExecutionContext.global)
          case "client" =>
            logName(config.mode)
            loggerReset(config.log)
            val log = LoggerFactory.getLogger(getClass)
            log.info(s"Running client on port ${config.port}")
            Client.showTestMonitor = true
            Library.defaultPackage = config.defaultPackage
            // The client command has no scenario option, so className stays "" and
            // test-service.name is empty; it also ignores app-config.
            startupTest(config.className, config.config, config.port, "", config.families,
              if(config.rph != 0) config.rph/3600.0 else config.rps
            )
          // The stop command set port to 0, so this node binds to any free port. The literal names
          // "stop" and "stopTest" go to the client as the test service name.
          case "stop" =>
            logName(config.mode)
            loggerReset(config.log)
            val log = LoggerFactory.getLogger(getClass)
            if(!config.test) {
              log.info(s"Stopping all nodes...")
              startupTest("stop", config.config, config.port, "", config.families)
            } else {
              log.info(s"Stopping current test...")
              startupTest("stopTest", config.config, config.port, "", config.families)
            }
          // Reached when no command was given, since mode stays "".
          case _ =>
            println("Please specify one of the commands: run, node, client, or stop. Use --help for more information.")
        }
      case _ =>
    }
  }

  private def startupData(port: Int, file: File, family: String, families: String,appConfigName: String): Unit = {
    // These asserts throw AssertionError when either value is empty; disabling assertions skips
    // them.
    assert(!families.isEmpty,"The list of data source family names must not be empty!")
    assert(!family.isEmpty, "A data source family name must be specified!")
    App.families = families.split(',').map(_.trim).toList
      // The inline settings override the main file, and the app config is only a fallback. A key
      // present in either one wins over the app config, e.g. a port set there is ignored.
      val src = ConfigFactory.parseFile(file)
      var config = ConfigFactory
        .parseString(s"""
      pekko.remote.artery.canonical.port=$port
      pekko.cluster.roles = [data]
      node.family=$family
      """)
        .withFallback(src)
      if(appConfigName.nonEmpty) config = config.withFallback(ConfigFactory.parseFile(new File(appConfigName)))

      // The system is not kept; it runs until it terminates on its own.
      ActorSystem[RootCommand](RootBehavior(), "ClusterSystem", config)
  }

  private def startupNode(port: Int, file: File, weight: Double, families: String, appConfigName: String): Unit = {
    // Without -a the families stay empty, so this compute node gets no data proxies.
    if(!families.isEmpty) App.families = families.split(',').map(_.trim).toList

    val src = ConfigFactory.parseFile(file)
    var config = ConfigFactory
      .parseString(s"""
    pekko.remote.artery.canonical.port=$port
    pekko.cluster.roles = [compute]
    node.weight=$weight
    """)
      .withFallback(src)
    if(appConfigName.nonEmpty) config = config.withFallback(ConfigFactory.parseFile(new File(appConfigName)))

    ActorSystem[RootCommand](RootBehavior(), "ClusterSystem", config)
  }

  /**
   * Stores both handlers in object fields before creating the system, because RootBehavior reads
   * them during setup.
   */
  def startupTest(className: String, file: File, port: Int, appConfigName: String, families: String = "", rps: Double = 0,
                  onTestFinished: () => Unit = null, onTestError: Throwable => Unit = emptyOnTestError
                 ): ActorSystem[RootCommand] = {
    this.onTestFinished = onTestFinished
    this.onTestError = onTestError
    if(!families.isEmpty) App.families = families.split(',').map(_.trim).toList

    val src = ConfigFactory.parseFile(file)
    var config = ConfigFactory
      .parseString(s"""
      pekko.remote.artery.canonical.port=$port
      pekko.cluster.roles = [client]
      test-service.name = "$className"
      test-service.rps = $rps
      """)
      .withFallback(src)
    if(appConfigName.nonEmpty) config = config.withFallback(ConfigFactory.parseFile(new File(appConfigName)))

    // The client posts monitor updates with Platform.runLater as soon as it starts, so the JavaFX
    // toolkit must run before the system does; Application.launch below then reuses it.
    if(Client.showTestMonitor) Platform.startup(() => ())
    // Like the other startup methods, the app config only fills keys that neither the inline block
    // nor the main file sets.
    val ret = ActorSystem[RootCommand](RootBehavior(), "ClusterSystem", config)
    // Application.launch blocks until the JavaFX application exits. With the monitor on, this
    // method returns only after the window closes, and in run mode the exit hook is registered
    // only then.
    if(Client.showTestMonitor) Application.launch(classOf[TestMonitor])
    ret
  }

  /**
   * Only run mode passes className and setLog. The class is instantiated through its no-arg
   * constructor just to test its type; any failure to load or construct it yields null and keeps
   * the given file.
   */
  private def loggerReset(file: File, className: String = "", setLog: Boolean = false): Unit = {
    var logFile = file

    def setLogFile() = if(!setLog) {
      logFile = new File("./conf/logbackd.xml")
    }

    val so = if(className.nonEmpty)
      Try(Class.forName(className).getDeclaredConstructor().newInstance()).getOrElse(null)
    else null
    so match {
      case _: DebugScenario => setLogFile()
      case _: Script => setLogFile()
      case _ =>
    }
    val loggerContext = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    // Clears the existing logging setup so only the loaded file's appenders and levels remain.
    loggerContext.reset()
    val configurator = new JoranConfigurator
    // Throws if the chosen logback file doesn't exist, before any logging is configured.
    val configStream = FileUtils.openInputStream(logFile)
    configurator.setContext(loggerContext)
    try configurator.doConfigure(configStream) // loads logback file
    finally configStream.close()
  }

  /**
   * Sets the system property log.name to the given name plus a dash-separated timestamp from year
   * to second, so runs started in different seconds get different names. It must run before
   * loggerReset so the property exists when the logback file is loaded.
   */
  private def logName(logName: String) = {
    val dateTime = LocalDateTime.now()
    val formatter = DateTimeFormatter.ofPattern("-yyyy-MM-dd-HH-mm-ss")
    val d = dateTime.format(formatter)
    System.setProperty("log.name", logName + d )
  }
}
