/*
 * Runs one load-test node as a typed actor that turns a PrepareTesters order into classic Tester
 * actors, opens them on a throttle schedule, starts them and reports each phase to the client.
 * PrepareTesters loads the scenario class by reflection, builds one tester per unit of each
 * testerDistribution count and queues OpenThrottle messages. OpenedTester and OpenFailure drain
 * testersLeftToOpen until AllTestersOpened goes out. Testers then start as they open when
 * runImmediately is set, or on RunTest. Each Tested or TestFailure removes one from runTesters
 * until TestFinish and TestDone reset the node. All state lives in mutable fields of the singleton
 * object, so every behavior made by apply in the same JVM shares it.
 */
package io.ot

import io.ot.Client.{ClientCommand, clock}
import io.ot.Library.debugStartTime
import io.ot.api.exception.ActionException
import io.ot.stats.SetUpStats
import org.apache.pekko.actor.Props
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Behavior, DispatcherSelector}
import org.apache.pekko.actor.{ActorRef => ClassicActorRef}

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import scala.collection.mutable
import scala.concurrent.duration.{DurationInt, FiniteDuration}

object TestersNode {

  import org.apache.pekko.actor.typed.{ActorRef => TypedActorRef}

  sealed trait NodeCommand extends CborSerializable

  final case class RunTest(probe: Boolean) extends NodeCommand

  final case class GetWeight(client: ActorRef[ClientCommand]) extends NodeCommand

  final case class OpenedTester(testerIndex: Int, tester: ClassicActorRef, start: Long) extends NodeCommand

  /**
   * On construction, ex is replaced by an ActionException whose cause is the ex that was passed
   * in, with the stack taken where the message was built.
   */
  final case class OpenFailure(var ex: Throwable, tester: ClassicActorRef, start: Long, testerIndex: Int) extends NodeCommand {
    try {
      throw ActionException("Open Failure", ex)
    } catch {case e: Throwable => ex = e}
  }

  /**
   * Wraps ex the same way OpenFailure does; ds carries the tester's data-source entries so they
   * still reach TestFinish.
   */
  final case class TestFailure(var ex: Throwable, tester: ClassicActorRef, ds: List[(String, String, String, ActorRef[DataSourceService.Response])], testerIndex: Int) extends NodeCommand {
    try {
      throw ActionException("TestFailure", ex)
    } catch {case e: Throwable => ex = e}
  }

  /**
   * testersNum is how many testers to add, testerDistribution pairs a script name with a tester
   * count, and beginNum offsets the tester numbers.
   */
  final case class PrepareTesters(scenarioClassName: String, nodeNum: Int, client: ActorRef[ClientCommand],
                                  loadProfile: Map[String, Double], testersNum: Int,
                                  testerDistribution: List[(String, Int)], beginNum: Int, probe: Boolean) extends NodeCommand

  final case object CloseStress extends NodeCommand

  final case class NeedTesters(scriptName: String, ratio: Double) extends NodeCommand
  final case class Tested(tester: ClassicActorRef, ds: List[(String, String, String, ActorRef[DataSourceService.Response])]) extends NodeCommand
  final case class GetDataWorker(i: Int, replyTo: TypedActorRef[TypedActorRef[DataWorker.Command]]) extends NodeCommand
  final case class KafkaQueue(url: String) extends NodeCommand

  final case object StopNode extends NodeCommand

  final case class StopTest(reOpen: Boolean, hitsCount: Long = 0) extends NodeCommand

  final case object TestDone extends NodeCommand

  /**
   * Index into newTesters of the tester to open next.
   */
  final case class OpenThrottle(indexNewTesterForOpen: Int) extends NodeCommand

  val rand = new scala.util.Random()
  /**
   * Testers sent BeginIteration that have not yet reported Tested or TestFailure; when it empties,
   * the test is finished.
   */
  val runTesters: mutable.Buffer[ClassicActorRef] = mutable.Buffer[ClassicActorRef]()

  /**
   * Data-source entries merged from every finished tester and sent as one set with TestFinish.
   */
  val ds: collection.mutable.Set[(String, String, String, TypedActorRef[DataSourceService.Response])] = collection.mutable.Set()

  /**
   * Testers that answered OpenFailure; they are left out of the opened count and of RunTest.
   */
  val failedTesters: collection.mutable.Set[ClassicActorRef] = collection.mutable.Set[ClassicActorRef]()
  /**
   * DataWorker per index, created on first GetDataWorker and closed by resetNode.
   */
  val regDataWorkers = collection.mutable.HashMap[Int, ActorRef[DataWorker.Command]]()
  var probe: Boolean = false
  var lastError: Throwable = null
  var weight: Double = 100
  var client: ActorRef[ClientCommand] = null
  var runTestersNum: Int = 0
  var name: String = ""
  var runImmediately = false
  var requestsNum: Int = -1

  /**
   * testersLeftToOpen - это множество тестеров, которые остается открыть,
   * чтобы начать тестирование и прислать на клиент AllTestersOpened
   */
  var testersLeftToOpen : collection.mutable.Set[ClassicActorRef] = _
  /**
   * Positive means a fixed gap between opens, zero means open the next at once, and negative means
   * random per-tester delays built from its absolute value.
   */
  var openThrottle : FiniteDuration = _
  var accelerationFactor: Int = 1
  var addTestersNum = 0
  var stoppingNode: Boolean = false
  /**
   * Each pair holds a tester and loadProfile rate times that profile's tester count.
   */
  var newTesters: Array[(ClassicActorRef, Double)] = _
  var pacingReserve = .0

  val sequentialOpening: Boolean = false
  /**
   * Indexes whose random delay came out non-positive; they are opened one at a time,
   * |openThrottle| apart.
   */
  val noRandom: mutable.Stack[Int] = collection.mutable.Stack[Int]()

  /**
   * weight is stored in the shared field for GetWeight, and dataProxies goes to every tester built
   * here.
   */
  def apply(weight: Double, dataProxies: Map[String, ActorRef[DataSourceService.Command]]): Behavior[NodeCommand] = Behaviors.setup { ctx =>
    TestersNode.weight = weight
    ctx.log.debug("node setup on " + InetAddress.getLocalHost)
    Behaviors.withTimers { timers =>
      // Only with sequentialOpening set, and only for an index from 1 to length-1, it queues the
      // next index once the current open has resolved.
      def ifNeedSequentialOpening(lastIndexNewTesterForOpen: Int): Unit = if (lastIndexNewTesterForOpen > 0 && lastIndexNewTesterForOpen < newTesters.length)
        if (sequentialOpening) ctx.self ! OpenThrottle(lastIndexNewTesterForOpen + 1)
      
      // Returns the same behavior; the "wait" is simply that testers only start on RunTest.
      // runTestersNum grows here only when testers were not already counted one by one in
      // OpenedTester.
      def switchToWaitRun(ctx: ActorContext[NodeCommand], start: Long): Behavior[NodeCommand] = {
        // Testers that failed to open are in failedTesters and are not counted as opened.
        client ! Client.AllTestersOpened(ctx.self, newTesters.size - failedTesters.size, start)
        if (!runImmediately) {
          ctx.log.debug("== send AllTestersOpened, " + ctx.self + " switch to waitRun...")
          if (!failedTesters.isEmpty) ctx.log.warn("== Add only " + (newTesters.size - failedTesters.size) +
            " testers. There were errors like " + lastError)
          runTestersNum = runTestersNum + (newTesters.size - failedTesters.size)
        }
        Behaviors.same
      }

      def stopTest(ctx: ActorContext[NodeCommand]): Behavior[NodeCommand] = {
        if (runTesters.isEmpty) ctx.log.error("Nothing to stop...")
        runTesters.foreach { tester =>
          ctx.log.debug("== send StopTest to " + tester)
          tester ! StopTest(false)
        }
        Behaviors.same
      }

      // Unlike stopTest, it reaches every created tester, including failed and never-started ones.
      def closeStress(ctx: ActorContext[NodeCommand]):Behavior[NodeCommand] = {
        if (newTesters.isEmpty) ctx.log.error("Nothing to stop...")
        newTesters.foreach { tester =>
          ctx.log.debug("== send StopTest to " + tester)
          tester._1 ! StopTest(false)
        }
        Behaviors.same
      }

      // The client is told before its ref is cleared. probe, runImmediately, openThrottle,
      // pacingReserve, weight and noRandom keep their values.
      def resetNode(): Behavior[NodeCommand] = {
        client ! Client.BeenResetNode(ctx.self)
        regDataWorkers.values.foreach(w => w ! DataWorker.CloseAll())
        regDataWorkers.clear()
        runTesters.clear()
        lastError = null
        client = null
        runTestersNum = 0
        name = ""
        requestsNum = -1
        testersLeftToOpen = null
        ctx.log.debug("resetNode, newTesters = null")
        newTesters = null

        failedTesters.clear()
        ds.clear()
        addTestersNum = 0
        stoppingNode = false
        Behaviors.same
      }

      // When the last running tester leaves, the client gets TestFinish with a snapshot of ds, and
      // TestDone is queued so the reset happens as a separate message.
      def minusTester(ctx: ActorContext[NodeCommand], tester: ClassicActorRef,
                      testerDs: List[(String, String, String, TypedActorRef[DataSourceService.Response])]): Behavior[NodeCommand] = {
        ds ++= testerDs.toSet
        runTesters -= tester
        client ! Client.StoppedTester
        ctx.log.debug("== run testers count " + runTesters.size)
        if (runTesters.isEmpty) {
          ctx.log.debug("== send to client TestFinish " + ctx.self)
          client ! Client.TestFinish(ctx.self, ds.toSet)
          ctx.self ! TestDone
        }
        Behaviors.same
      }

      Behaviors.receiveMessage {
        case NeedTesters(scriptName: String, ratio: Double) =>
          client ! Client.NeedTesters(scriptName, ratio)
          Behaviors.same
        case GetWeight(weightClient) =>
          weightClient ! Client.Weight(ctx.self, weight, InetAddress.getLocalHost.toString)
          Behaviors.same
        //receive testerVector and start test
        case p: PrepareTesters =>
          val PrepareTesters(className, nodeNum, testClient, loadProfile, addNum, testerDistribution, beginNum, probe) = p
          client = testClient
          TestersNode.probe = probe
          ctx.log.debug("== got PrepareTesters " + p)
          try {
            // The statistics configuration is set before any scenario or tester is built.
            Client.configuration = SetUpStats.setUpGatlingConfiguration()

            // Needs a public no-arg constructor; any failure here or below lands in the catch and
            // becomes BuildErrorStopTest.
            val obj = Class.forName(className).getDeclaredConstructor().newInstance()
            val scenario = obj match {
              case _: Script =>
                // a bare script is run once through a debug scenario
                val s = new DebugScenario {
                  override val script: ScriptObj = () => Class.forName(className).getDeclaredConstructor().newInstance().asInstanceOf[Script]
                  override val testersNum: Int = 1
                  // loadProfile.head throws on an empty map, which the catch turns into
                  // BuildErrorStopTest.
                  override val requestsNum: Int = if (loadProfile.head._2 != 0) 2 else 1
                  override def name: String = className + " debug"
                  override val openThrottle: FiniteDuration = 0.seconds
                  override val runImmediately: Boolean = false
                  override val statPeriod: FiniteDuration = 10.seconds
                }
                requestsNum = s.requestsNum
                s
              case scen: ComplexProfile =>
                requestsNum = scen.requestsNum
                pacingReserve = scen.pacingReserve
                // An out-of-range pacingReserve throws AssertionError, which the catch also
                // reports.
                assert(pacingReserve >= 0 && pacingReserve < 1, "pacingReserve must be >= 0 and < 1")
                scen
              case scen: HandProfile =>
                requestsNum = scen.requestsNum
                pacingReserve = scen.pacingReserve
                assert(pacingReserve >= 0 && pacingReserve < 1, "pacingReserve must be >= 0 and < 1")
                scen
              case scen: Scenario =>
                requestsNum = scen.requestsNum
                scen
              // These build their scenario via scenario(); requestsNum and pacingReserve are not
              // set here, so they keep earlier values unless probe is on.
              case scen: Max => scen.scenario()
              case scen: Stress => scen.scenario()
              case scen: Rel => scen.scenario()
              case _ => throw ActionException("Undefined type of scenario " + obj)
            }

            runImmediately = scenario.runImmediately
            // A probe run always uses the scenario's requestsNum and waits for RunTest.
            if (probe) {
              requestsNum = scenario.requestsNum
              runImmediately = false
            }
            this.name = scenario.name
            openThrottle = scenario.openThrottle
            accelerationFactor = scenario.accelerationFactor

            //  collect scripts of the scenario
            val scripts = (scenario, obj) match {
              // Only these three scenario kinds yield scripts; any other scenario is rejected by
              // the last case.
              case (s: DebugScenario, _) => Array(s.script)
              case (s: ComplexProfile, _) => s.loadScripts.toArray
              case (s: HandProfile, _) =>
                if (s.loadProfile.nonEmpty) s.loadProfile.keySet.toArray
                else s.loadScripts.toArray
              // Reached by any scenario that is not DebugScenario, ComplexProfile or HandProfile.
              case (s, _) => throw ActionException("Undefended type of scenario " + s.getClass.getName)
            }

            //  create testers for each script according to testerDistribution
            if (ctx.log.isDebugEnabled) ctx.log.debug("== creating " + addNum + " testers")
            var i = 0
            var testersNum = 1
            // Testers are numbered in distribution order through the shared counter i.
            newTesters = testerDistribution.toArray.flatMap { case (profileName, num) =>
              testersNum = num
              val scriptObj = {
                var j = 0
                var scriptObj: ScriptObj = null
                // Each check builds a fresh script to read its name, and the first match wins;
                // with no match scriptObj stays null, and calling it throws into the catch.
                while (j < scripts.length && scriptObj == null) {
                  if (scripts(j)().name == profileName) scriptObj = scripts(j)
                  j = j + 1
                }
                scriptObj
              }
              (0 until num).toArray.map { _ =>
                val script = scriptObj()
                script.__h.build()
                i = i + 1
                // i is 1-based, so beginNum 10 with three testers gives tester11, tester12 and
                // tester13.
                val testerNum = i + beginNum
                // A profile name missing from loadProfile throws NoSuchElementException.
                val rps = loadProfile(profileName)
                val start = System.nanoTime()
                if (debugStartTime) {
                  Client.log.info("new start user " + clock.nanoToMillis(start))
                }
                // The child name comes from testerNum, so it must be unique among this node's
                // children.
                val ref = ctx.actorOf(Props(new Tester(testerNum, script, requestsNum, scenario.onlyRead, nodeNum,
                  scenario.statTemplate, ctx.self, rps, testClient, pacingReserve, dataProxies, scenario.statRequests,
                  scenario.kShareData, scenario.stopIfError, scenario.considerOpening, start)), "tester" + testerNum)
                // For example, a rate of 2.0 with 5 testers gives each of them 10.0.
                ref -> rps * num
              }
            }

            ctx.log.debug("== We have " + newTesters.size + " new testers")
            // A mismatch throws AssertionError into the catch.
            assert(newTesters.size == addNum, "We must have the right amount of testers")

            // Probe or a non-negative throttle opens testers in a chain started at index 0. A
            // negative throttle schedules each tester on its own.
            if (probe || openThrottle >= 0.nanos) {
              ctx.self ! OpenThrottle(0)
            } else {
              (0 until newTesters.length).foreach { index =>
                val rps = newTesters(index)._2

                assert(rps > 0, "Rps must be > 0 when openThrottle < 0: " + rps)
                // With rps 0.1, factor 1 and openThrottle -2 s, index 0 gives 1e10 - 2e9 = 8e9 ns.
                val pacing = ((1000000000L / rps) / accelerationFactor).toLong + openThrottle.toNanos * (index + 1)
                // That example gives a random delay in [2 s, 10 s) for index 0. Index 3 gives
                // pacing 2e9, not above 2e9, so its delay falls back to openThrottle and goes to
                // noRandom.
                val del: FiniteDuration = if(pacing > -openThrottle.toNanos) {
                  val i = rand.nextLong(pacing) - openThrottle.toNanos * (index + 1)
                  FiniteDuration(i, TimeUnit.NANOSECONDS)
                } else openThrottle
                if (del > 0.nanos) {
                  // Each index has its own timer key, so pending random opens do not cancel each
                  // other.
                  timers.startSingleTimer("OpenThrottle" + index, OpenThrottle(index), del)
                  ctx.log.info("== Open Throttle = " + del.toNanos / 1000000000.0 / 60 + " minutes")
                } else {
                  noRandom += index
                }
              }
            }

            // Starts the noRandom chain; each later OpenThrottle firing pops the next index.
            if (noRandom.nonEmpty) {
              val index = noRandom.pop()
              val del = -openThrottle
              timers.startSingleTimer("OpenThrottle" + index, OpenThrottle(index), del)
              ctx.log.info("== Open Throttle = " + del.toNanos / 1000000000.0 / 60 + " minutes")
            }

            ctx.log.debug("== waitOpened")
            // Safe to fill after scheduling, because OpenThrottle and OpenedTester replies are
            // handled only after this message.
            testersLeftToOpen = collection.mutable.Set[ClassicActorRef]() ++ newTesters.map(_._1).toSet
            addTestersNum = addNum
            Behaviors.same
          } catch {
            // Testers built before the failure are left as they are; only the client is told.
            case e: Throwable =>
              ctx.log.error("Something wrong!", e)
              testClient ! Client.BuildErrorStopTest(ctx.self, e)
              Behaviors.same
          }

        // Placed before the general StopNode case so an idle node exits at once.
        case StopNode if runTesters.isEmpty =>
          System.exit(0)
          Behaviors.stopped

        case OpenThrottle(index) =>
          // An index past the end ends the chain.
          if (newTesters != null && index < newTesters.length) {
            val ref = newTesters(index)._1
            // In probe mode a negative throttle is made positive, so testers open one by one,
            // |openThrottle| apart.
            ref ! Open(index, probe)

            (if (probe) (if (openThrottle < 0.nanos) -openThrottle else openThrottle) else openThrottle) match {
              case to if !sequentialOpening =>
                if(to > 0.nanos) {
                  // This chain has one pending timer at a time, so reusing the single key is fine.
                  timers.startSingleTimer("OpenThrottle", OpenThrottle(index + 1), to)
                  ctx.log.info("== Open Throttle = " + to.toNanos / 1000000000.0 / 60 + " minutes")
                } else if(noRandom.nonEmpty) {
                  // With a negative throttle, each firing releases one queued noRandom index,
                  // spaced by |openThrottle|.
                  val index = noRandom.pop()
                  val del = -openThrottle
                  timers.startSingleTimer("OpenThrottle"+ index, OpenThrottle(index), del)
                  ctx.log.info("== Open Throttle = " + del.toNanos / 1000000000.0 / 60 + " minutes")
                } else if (to == 0.nanos) ctx.self ! OpenThrottle(index + 1) // no throttle: open the next one now
              case _ =>
            }
          }
          Behaviors.same

        // The tester leaves the run like a finished one, but the client also gets the error.
        case TestFailure(e, tester, testerDs, index) =>
          ifNeedSequentialOpening(index)
          client ! Client.TestFailure(e, ctx.self)
          minusTester(ctx, tester, testerDs)

        case Tested(tester, testerDs) =>
          minusTester(ctx, tester, testerDs)

        // start is that tester's creation time; the last resolved tester's start goes with
        // AllTestersOpened.
        case OpenedTester(index, tester, start) =>
          ifNeedSequentialOpening(index)
          testersLeftToOpen -= tester
          if (ctx.log.isDebugEnabled) ctx.log.debug("== OpenedTester(" + index + ") count " + testersLeftToOpen.size)
          // With runImmediately, each tester starts as soon as it opens and is counted here, not
          // in switchToWaitRun.
          if (runImmediately) {
            ctx.log.debug("== start test " + tester)
            runTestersNum = runTestersNum + 1
            if (debugStartTime) {
              Client.log.info("send start user " + clock.nanoToMillis(start))
            }
            client ! Client.TesterStarted(start)
            tester ! BeginIteration(probe)
            runTesters += tester
          }
          // Fires once, when the last pending open resolves, whether it opened or failed.
          if (testersLeftToOpen.isEmpty) switchToWaitRun(ctx, start)
          else Behaviors.same

        case OpenFailure(e, tester, start, index) =>
          ifNeedSequentialOpening(index)
          client ! Client.OpenFailure(e, ctx.self)
          lastError = e
          testersLeftToOpen -= tester
          // lastError keeps only the latest failure, for the warning in switchToWaitRun.
          failedTesters += tester
          if (ctx.log.isDebugEnabled) ctx.log.debug("== OpenFailure count " + testersLeftToOpen.size)
          if (testersLeftToOpen.isEmpty) switchToWaitRun(ctx, start)
          else Behaviors.same

        //receive start test
        case RunTest(probe) =>
          // With runImmediately the testers already started in OpenedTester, so a RunTest throws
          // AssertionError out of the handler.
          assert(!runImmediately, "Testers are already running!")
          ctx.log.debug("== got RunTest " + ctx.self)
          TestersNode.probe = probe
          newTesters.foreach { tester =>
            if (!failedTesters.contains(tester._1)) { //if not failed
              tester._1 ! BeginIteration(probe)
              runTesters += tester._1
            }
          }
          Behaviors.same

        case TestDone =>
          ctx.log.debug("== got TestDone " + ctx.self)
          // After StopNode the JVM exits. Otherwise the node resets only once every open has
          // resolved.
          if (stoppingNode) {
            System.exit(0)
            Behaviors.stopped
          } else if(testersLeftToOpen.isEmpty) resetNode()
          else Behaviors.same

        // reOpen and hitsCount are not used; every running tester gets StopTest(false).
        case StopTest(reOpen, hitsCount) =>
          ctx.log.debug("== got StopTest " + ctx.self)
          stopTest(ctx)

        case CloseStress =>
          ctx.log.debug("== got CloseStress " + ctx.self)
          closeStress(ctx)

        case KafkaQueue(url) =>
          client ! Client.KafkaQueue(url)
          Behaviors.same

        // With testers still running, stoppingNode is set so that the TestDone after the last
        // tester finishes exits the JVM.
        case StopNode =>
          ctx.log.debug("== got StopNode " + ctx.self)
          if (runTesters.isEmpty) {
            System.exit(0)
            Behaviors.stopped
          } else {
            stoppingNode = true
            stopTest(ctx)
          }

        case GetDataWorker(i, replyTo) =>
          // A worker is spawned on the blocking dispatcher on first request for an index and
          // reused until resetNode.
          val worker = regDataWorkers.get(i) match {
            case Some(w) => w
            case None =>
              val w = ctx.spawnAnonymous[DataWorker.Command](DataWorker("local"), DispatcherSelector.blocking())
              regDataWorkers(i) = w
              w
          }
          replyTo ! worker
          Behaviors.same
      }
    }
  }
}
