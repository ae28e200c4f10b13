/*
 * Runs a built sequence of script steps and builds that sequence from a user-level Load
 * description. The companion's build passes each Load element through parseStep, which compiles
 * its expressions once and returns a runtime element. That element is a nested script, a named
 * (name, _Load) transaction, a range, a control-flow wrapper or a closure that evaluates against
 * the test context when it runs. Build also totals the transaction count of the result. At run
 * time the cursor scriptStep walks the array: the name and script queries follow the element under
 * the cursor down through nested levels, coLoad turns it into a request, nextLoadStep advances it
 * and the start methods reset every level to 0.
 */
package io.ot.branching

import io.ot.*
import io.ot.builder.*
import io.ot.api.*
import io.ot.api.exception.ActionException

import io.ot.commons.session.el.ElCompiler
import io.ot.commons.session.{ExpressionSuccessWrapper, TestContext}
import io.ot.commons.validation.*
import org.apache.pekko.actor.ActorRef

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure as UFailure, Success as USuccess, Try}

/**
 * Holds the built steps of one Load for script scr. Its elements are only the kinds parseStep
 * returns. transactionNum is the count that build worked out for this level and everything nested
 * in it.
 */
@volatile
protected[ot] class _Load(stepsLoad:Array[Any], scr:Script, val transactionNum:Int) extends ScriptSteps:
  /**
   * Index of the element in stepsLoad that is current; it equals stepsLoad.length once every
   * element has been stepped past. _start, subStart and _stoppedInit each set it back to 0 on this
   * level and on the nested levels they visit.
   */
  protected[ot] var scriptStep: Int = 0
  inline def log = scr.log

  /**
   * Collects transaction names along the cursor path, outermost first. A named pair adds its name
   * and then recurses into its _Load, nested scripts and ranges hand over to their own handler,
   * and a closure ends the list. Example: the cursor is on ("login", l) and l's cursor is on
   * ("auth", l2) whose cursor is on a closure, giving List("login", "auth"). The cursor must lie
   * inside the array, because the element at scriptStep is read directly.
   */
  protected[ot] def hierarchy:List[String] =
    if stepsLoad.isEmpty then Nil
    else
      stepsLoad(scriptStep) match
        case sub:Script => sub.__h.hierarchy
        case (str:String, load: _Load) =>
          str :: load.hierarchy
        case range:_Range => range.script.__h.hierarchy
        case _ => Nil

  /**
   * Returns (transaction name, script name, script) for the deepest named transaction on the
   * cursor path. A named pair whose inner _Load yields null reports its own name with this level's
   * scr, so the innermost pair wins. The result is null for an empty load or when the cursor is on
   * a closure and no named pair lies above it.
   */
  protected[ot] def tripl: (String, String, Script) =
    if stepsLoad.isEmpty then null
    else
      stepsLoad(scriptStep) match
        case sub: Script => sub.__h.tripl
        case (trName: String, load: _Load) =>
          val ret = load.tripl
          if ret == null then (trName, scr.name, scr) else ret
        case range:_Range => range.script.__h.tripl
        case _ => null

  /**
   * Deepest transaction name on the cursor path, using the same fallback as tripl: the inner name
   * if there is one, otherwise this pair's trName, and null if the path has no named pair.
   */
  protected[ot] def transactionName:String =
    if stepsLoad.isEmpty then null
    else
      stepsLoad(scriptStep) match
        case sub: Script => sub.__h.transactionName
        case (trName: String, load: _Load) =>
          val ret = load.transactionName
          if ret == null then trName else ret
        case range:_Range => range.script.__h.transactionName
        case _ => null

  /**
   * Name of the script that owns the deepest named transaction on the cursor path: a pair with
   * nothing named beneath it reports scr.name. The result is null if there is no such pair.
   */
  protected[ot] def scriptName: String =
    if stepsLoad.isEmpty then null
    else
      stepsLoad(scriptStep) match
        case sub: Script => sub.__h.scriptName
        case (trName: String, load: _Load) =>
          val ret = load.scriptName
          if ret == null then scr.name else ret
        case range: _Range => range.script.__h.scriptName
        case _ => null

  /**
   * Script that owns the deepest named transaction on the cursor path, found the same way as
   * scriptName but returning the Script object.
   */
  protected[ot] def currentScript: Script =
    if stepsLoad.isEmpty then null
    else
      stepsLoad(scriptStep) match
        case sub:Script => sub.__h.currentScript
        case (_: String, load:_Load) =>
          val ret = load.currentScript
          if ret == null then scr else ret
        case range: _Range => range.script.__h.currentScript
        case _ => null

  /**
   * Produces the request for the element under the cursor. ScriptSteps and named pairs delegate to
   * the nested level. A closure is called, with scr.tc if it takes an argument. An OTRequest
   * result is returned as the request, and any other value is stored as the TestContextImpl result
   * while Empty is returned. Function0 is tested before Function1, so a zero-argument step never
   * receives the context.
   */
  def coLoad: OTRequest =
    if stepsLoad.isEmpty then Empty
    else
      stepsLoad(scriptStep) match
        case scrSt: ScriptSteps => scrSt.coLoad
        case (_: String, load: _Load) => load.coLoad
        case step: (() => Any) =>
          val co = step()
          if co.isInstanceOf[OTRequest] then co.asInstanceOf[OTRequest]
          else
            scr.tc.asInstanceOf[TestContextImpl].result = co
            Empty
        case step: (TestContext => Any) =>
          val co = step(scr.tc)
          if co.isInstanceOf[OTRequest] then co.asInstanceOf[OTRequest]
          else
            scr.tc.asInstanceOf[TestContextImpl].result = co
            Empty
        case unknown => throw ActionException(s"Undefended type of script step $unknown")

  /**
   * Same evaluation as coLoad, but it has no named-pair case, so a (name, _Load) element falls
   * through to the ActionException. Nested ScriptSteps are asked for coLoad.
   */
  def coInit: OTRequest =
    if stepsLoad.isEmpty then Empty
    else
      stepsLoad(scriptStep) match
        case scrSt: ScriptSteps => scrSt.coLoad
        case step: (() => Any) =>
          val co = step()
          if co.isInstanceOf[OTRequest] then co.asInstanceOf[OTRequest]
          else
            scr.tc.asInstanceOf[TestContextImpl].result = co
            Empty
        case step: (TestContext => Any) =>
          val co = step(scr.tc)
          if co.isInstanceOf[OTRequest] then co.asInstanceOf[OTRequest]
          else
            scr.tc.asInstanceOf[TestContextImpl].result = co
            Empty
        case unknown => throw ActionException(s"Undefended type of script step $unknown")

  /**
   * Resets this level for a new run: the cursor goes to 0, the script handler's gotoEnd flag is
   * cleared, and then every nested ScriptSteps and named _Load is started with the same runner.
   * Closures hold no cursor and are skipped. An empty load leaves everything as it is.
   */
  override def _start(scriptRunner:Scripter):Unit =
    if stepsLoad.nonEmpty then
      scriptStep = 0
      scr.__h.gotoEnd = false
      stepsLoad.foreach:
        case scrSt: ScriptSteps => scrSt._start(scriptRunner)
        case (trName: String, scrSt: _Load) => scrSt._start(scriptRunner)
        case _ =>

  /**
   * Resets the cursors of this level and of all nested levels to 0, like _start but without
   * touching gotoEnd or needing a runner.
   */
  override def subStart():Unit =
    if stepsLoad.nonEmpty then
      scriptStep = 0
      stepsLoad.foreach:
        case sub:ScriptSteps => sub.subStart()
        case (trName:String, sub:_Load) => sub.subStart()
        case _ =>

  /**
   * Resets the cursor. Nested ScriptSteps get subStart, while nested named loads get _stoppedInit,
   * so the reset reaches every depth.
   */
  override def _stoppedInit():Unit =
    if stepsLoad.nonEmpty then
      scriptStep = 0
      stepsLoad.foreach:
        case sub: ScriptSteps => sub.subStart()
        case (trName:String, sub: _Load) => sub._stoppedInit()
        case _ =>

  /**
   * Advances one step. A nested ScriptSteps or named _Load is advanced first, and this cursor
   * moves past it only once it reports its end; any other element counts as one step. Example: [f,
   * ("t", l)] where l holds two closures: the first call moves the cursor 0→1; the next moves l
   * 0→1; the third moves l to its end and this cursor to 2, which equals the length, so this level
   * is ended.
   */
  override def nextLoadStep():Unit =
    if stepsLoad.nonEmpty then
      stepsLoad(scriptStep) match
        case step: ScriptSteps =>
          step.nextLoadStep()
          if step.isLoadStepsEnd then scriptStep = scriptStep + 1
        case (_, step: _Load) =>
          step.nextLoadStep()
          if step.isLoadStepsEnd then scriptStep = scriptStep + 1
        case _ => scriptStep = scriptStep + 1

  /**
   * Init-phase version of nextLoadStep. Only ScriptSteps elements are advanced inside, and they
   * use nextLoadStep. A named pair is stepped over as a single element.
   */
  override def nextInitStep():Unit =
    if stepsLoad.nonEmpty then
      stepsLoad(scriptStep) match
        case step: ScriptSteps =>
          step.nextLoadStep()
          if step.isLoadStepsEnd then scriptStep = scriptStep + 1
        case _ => scriptStep = scriptStep + 1

  /**
   * Renders the cursor path for display, joining each level's index with ", " and putting the name
   * and "->" before a named pair's inner position. Example: the cursor is 1 on ("t", l) and l is
   * at 0 on a closure, giving "1, t->0". The result is "end" once the cursor has passed the last
   * element and "" for an empty load.
   */
  override def showStep:String =
    if stepsLoad.nonEmpty then
      val ret = s"$scriptStep"
      if scriptStep < stepsLoad.length then
        stepsLoad(scriptStep) match
          case sub: ScriptSteps =>
            ret + ", " + sub.showStep
          case (tr, sub: _Load) =>
            ret + ", " + tr + "->" + sub.showStep
          case _ => ret
      else "end"
    else ""

  /**
   * An empty load counts as ended from the start, so enclosing levels step over it at once;
   * otherwise it ends when the cursor equals the array length. The init phase uses the same test.
   */
  override def isLoadStepsEnd:Boolean = if stepsLoad.nonEmpty then scriptStep == stepsLoad.length else true
  override def isInitStepsEnd: Boolean = isLoadStepsEnd

/**
 * Holds the timeout conversion and the builder that turns a Load into a _Load.
 */
protected[ot] object _Load:

  /**
   * Converts a timeout value to a Long. An Int or Long is taken as it is, a FiniteDuration becomes
   * milliseconds, and a String is first parsed as a Duration and converted to milliseconds. If
   * Duration cannot parse it, the string is read with toLong, which throws NumberFormatException
   * for non-numeric text. Any other type raises a MatchError.
   */
  def anyToTimeout(t: Any): Long =
    t match
      case i:Int => i.toLong
      case l:Long => l
      case fd:FiniteDuration => fd.toMillis
      case s:String =>
        Try(Duration(s).toMillis) match
          case UFailure(exception) => s.toLong
          case USuccess(value) => value

  /**
   * Builds the runtime form of a Load within the given script, parsing each element in order.
   * transactionNum starts at 1 for a non-empty load and grows by the count of each nested part.
   * Example: [f, ("t", Load(g)), Repeat over Load(h)] gives 1 + 1 + 1 = 3; an empty Load gives 0.
   */
  protected[ot] def build(load:Load)(using scr:Script):_Load =
    val ret = collection.mutable.Buffer[Any]()
    var transactionNum = if load.length > 0 then 1 else 0

    // Compiles the expressions of a query step; the returned function evaluates them and passes the results to f
    def doquery(_query:String, _op:Any, _expected:Any, _saveAs:String, _limit:Any)
               (f:(String, Any, Any, String, Any) => Any): TestContext => OTRequest =
      // Compiled once at build time; each result is a function from the test context to a
      // Validation, which is called per run.
      val __query = ElCompiler.compile[String](_query)
      val __saveAs = ElCompiler.compile[String](_saveAs)
      // A Boolean or a CheckOperator becomes a constant success (the operator is first resolved by
      // scr.checkOp), and a String is compiled; any other type raises a MatchError while the
      // script is being built.
      val __op: TestContext => Validation[Any] = _op match
        case b: Boolean => b.expressionSuccess
        case s: String => ElCompiler.compile[String](s)
        case c: CheckOperator => scr.checkOp(c).expressionSuccess
      // Records whether expected was compiled. If it was, f gets the evaluated value; otherwise
      // the value given as _expected is passed through unchanged and the placeholder below is
      // ignored.
      var compExp = false
      // A String is compiled, a Seq has its String elements compiled and its other elements kept,
      // and anything else gets a placeholder success.
      val __expected: Any = _expected match
        case s: String =>
          compExp = true
          ElCompiler.compile[Any](s)
        case s: Seq[?] =>
          compExp = true
          s.map {
            case st: String => ElCompiler.compile[Any](st)
            case x => x
          }
        case _ => "".expressionSuccess
      // An Int or a FirstAndAll is kept in _max or _fa with a placeholder expression. A String is
      // compiled and must evaluate to one of those two types at run time.
      var compLimit = false
      var _fa: FirstAndAll = null
      var _max = 0
      val __limit: TestContext => Validation[Any] = _limit match
        case fa: FirstAndAll =>
          _fa = fa
          "".expressionSuccess
        case max: Int =>
          _max = max
          "".expressionSuccess
        case st: String =>
          compLimit = true
          ElCompiler.compile[Any](st)

      (tc: TestContext) =>
        // A Seq is evaluated element by element and merged by sequenceMixed into one Validation;
        // literal elements pass through unchanged.
        val exp: Validation[Any] = __expected match
          case s: Seq[?] =>
            Validation.sequenceMixed(s.map {
              case e: (TestContext => Validation[Any]) => e(tc)
              case x => x
            })
          case e: (TestContext => Validation[Any]) => e(tc)
        // Stops at the first expression that fails; that Failure then reaches the error branch
        // below.
        val rez = for {
          query <- __query(tc)
          op <- __op(tc)
          expected <- exp
          saveAs <- __saveAs(tc)
        } yield (query, op, if compExp then expected else _expected, saveAs)
        (rez, __limit(tc)) match
          // The limit is checked at run time when it was an expression; otherwise a non-zero Int
          // wins over _fa. Example: a literal limit of 0 leaves _max at 0, so _fa, still null, is
          // passed.
          case (Success(v), Success(___limit)) =>
            val limit: Any =
              if compLimit then
                ___limit match
                  case fa: FirstAndAll => fa
                  case max: Int => max
                  case x => throw ActionException(s"The wrong value $x from expression:${_limit} ")
              else if _max != 0 then _max else _fa
            // f runs the query against the response with the evaluated arguments. scr.asserts()
            // follows on both the success and the failure path.
            f(v._1, v._2, v._3, v._4, limit)
            scr.asserts()
          // Expression failures are not thrown here, unlike the request steps: the message of each
          // failing half is appended to _failedChecks before asserts is called.
          case error =>
            error._1 match
              case Failure(message) => scr._failedChecks += message
              case _ =>
            error._2 match
              case Failure(message) => scr._failedChecks += message
              case _ =>
            scr.asserts()
    end doquery

    // Turns one user step into its runtime element. Expressions are compiled now, and the returned
    // closures evaluate them on every run. As a side effect it adds the transaction count of any
    // nested script or load to the enclosing build's transactionNum. i is used only in the error
    // message.
    def parseStep(i:Int, step:Any):Any =
      step match
        // Calling the ScriptObj creates a new Script, which is built with scr as its parent and
        // shares scr's test context and initial context, the same way as a Script given directly
        // below.
        case step: ScriptObj =>
          val sub = step()
          sub.__h.build(Some(scr), scr.tc, scr.__h.initTestContext)
          transactionNum += sub.__h.transactionNum
          sub
        case sub:Script =>
          sub.__h.build(Some(scr), scr.tc, scr.__h.initTestContext)
          transactionNum += sub.__h.transactionNum
          sub
        // An unnamed nested Load stays a _Load. A named one becomes a (name, _Load) pair, which is
        // the shape the name queries and showStep look for.
        case steps:Load =>
          val l = build(steps)
          transactionNum += l.transactionNum
          l
        case (trName:String, steps:Load) =>
          val l = build(steps)
          transactionNum += l.transactionNum
          (trName, l)

        // Each control-flow construct builds its body first, adds the body's transaction count,
        // and then wraps the body in its runtime type with the construct's settings.
        case loop:Loop =>
          val l = build(loop.subScripts)
          transactionNum += l.transactionNum
          _Loop(scr, l, loop.continueCondition, counterName = loop.counterName, exitASAP = loop.exitASAP, timeBased = loop.timeBased)
        case loop: TryMaxGatling =>
          val l = build(loop.subScripts)
          transactionNum += l.transactionNum
          _Try(scr, l, loop.times, counterName = loop.counterName)
        // Both branches are built and both counts are added, even though only one branch runs on a
        // given pass.
        case loop:If =>
          val lThen = build(loop.thenScripts)
          val lElse = build(loop.elseScripts)
          transactionNum += lThen.transactionNum
          transactionNum += lElse.transactionNum
          _If(scr, lThen, lElse, loop.condition)

        case loop: Repeat =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _Repeat(scr, l, loop.times, loop.stimes, loop.counterName)
        case loop: TryMax =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _TryMax(scr, l, loop.times, loop.stimes, loop.counterName)
        case loop: StopUserOnFail =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _StopUserOnFail(scr, l)
        
        case loop: During =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _During(scr, l, loop.duration, nameDur = loop.nameDur, exitASAP = loop.exitASAP, counterName = loop.counterName)
        case loop: AsLongAs =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _AsLongAs(scr, l, loop.cond, loop.nameCond, loop.exitASAP, loop.counterName)
        case loop: DoWhile =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _DoWhile(scr, l, loop.cond, loop.nameCond, exitASAP = loop.exitASAP,  counterName = loop.counterName)
        case loop: DoIf =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          // A DoIf without an else branch is passed null for the else load.
          _DoIf(scr, l, null, loop.cond, loop.nameCond)
        case loop: DoIfOrElse =>
          val lThen = build(loop.thenLoad)
          val lElse = build(loop.elseLoad)
          transactionNum += lThen.transactionNum
          transactionNum += lElse.transactionNum
          _DoIf(scr, lThen, lElse, loop.cond, loop.nameCond)

        case loop:DoSwitch =>
          // Each case value is either a Load or a single step. For a single step, parseStep adds
          // to transactionNum. The difference goes into the wrapper _Load and the counter is
          // restored, so the += below adds it only once. Example: the counter is 4 and the step is
          // a Script with 2, so parseStep raises it to 6, the wrapper gets 2, the counter is reset
          // to 4 and the += brings it to 6.
          val l: Map[Any, _Load] = loop.l.map(_.asInstanceOf[(Any, Any)]).map((k, v) =>
            val load = v match
              case load: Load => build(load)
              case any =>
                // a single step is wrapped into its own _Load
                val oldTransactionNum = transactionNum
                val st = parseStep(i, any)
                val ret = _Load(Array[Any](st), scr, transactionNum - oldTransactionNum)
                transactionNum = oldTransactionNum
                ret
            transactionNum += load.transactionNum
            k -> load
          ).toMap
          // A plain DoSwitch has no default branch, so null is passed.
          _DoSwitch(scr, l, null, loop.cond, loop.nameCond)
        // Builds the cases the same way as DoSwitch, then builds and counts elseLoad as the
        // default branch.
        case loop: DoSwitchOrElse =>
          val l: Map[Any, _Load] = loop.l.map(_.asInstanceOf[(Any, Any)]).map((k, v) =>
            val load = v match
              case load: Load => build(load)
              case any =>
                val oldTransactionNum = transactionNum
                val st = parseStep(i, any)
                val ret = _Load(Array[Any](st), scr, transactionNum - oldTransactionNum)
                transactionNum = oldTransactionNum
                ret
            transactionNum += load.transactionNum
            k -> load
          ).toMap
          val lElse = build(loop.elseLoad)
          transactionNum += lElse.transactionNum
          _DoSwitch(scr, l, lElse, loop.cond, loop.nameCond)

        case loop: AsLongAsDuring =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _AsLongAsDuring(scr, l, loop.cond, loop.nameCond, loop.duration, loop.nameDur, exitASAP = loop.exitASAP, counterName = loop.counterName)
        case loop: DoWhileDuring =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _DoWhileDuring(scr, l, loop.cond, loop.nameCond, loop.duration, loop.nameDur, exitASAP = loop.exitASAP, counterName = loop.counterName)

        case loop:Foreach =>
          val l = build(loop.load)
          transactionNum += l.transactionNum
          _Foreach(scr, l, loop.seq, loop.name, loop.counterName)

        // A zero-argument function is kept as it is; coLoad calls it when its turn comes.
        case st: (() => Any) => st
        // Any pair whose second element is a ScriptObj or a Script becomes a _Range over that
        // script. A (String, Load) pair was already taken by the named-transaction case above.
        case st@ Tuple2(range:Any, sub: ScriptObj) =>
          val scr1 = sub()
          scr1.__h.build(Some(scr), scr.tc, scr.__h.initTestContext)
          transactionNum += scr1.__h.transactionNum
          _Range(scr, scr1, range)
        case st@ Tuple2(range:Any, sub:Script) =>
          sub.__h.build(Some(scr), scr.tc, scr.__h.initTestContext)
          transactionNum += sub.__h.transactionNum
          _Range(scr, sub, range)
        // Any one-argument function, such as TestContext => Any, is kept as it is, and coLoad
        // calls it with the test context.
        case st: (Any => Any) => st

        // The condition is evaluated each time the step runs: true exits here, false yields Empty,
        // and an evaluation failure throws an ActionException with its message.
        case ExitHereIf(condition) =>
          () => condition(scr.tc) match
            case Success(value) => if value then scr.exitHere() else Empty
            case Failure(message) => throw ActionException(message)

        case ExitHere => () => scr.exitHere()
        case StopUser => () => scr.stopUser()
        // The condition is read from the test context as a Boolean every time the step runs.
        case StopUserIf(condition) => () => if scr.tc[Boolean](condition) then scr.stopUser() else Empty

        // Each run increments countPass before checking the feeder, then sends the next record to
        // the script runner's actor and returns Pass. An exhausted feeder throws, after the count
        // was already raised.
        case Feed(feeder) => () =>
          scr.__h.countPass += 1
          if feeder.hasNext then
            val ref: ActorRef = scr.__h.scriptRunner.self
            ref ! feeder.next()
            Pass
          else throw ActionException("The feeder is end!")

        // Deferred into a closure, so scr.close() happens only when the step is reached.
        case CloseStep => () => scr.close()

        // If url or timeout fails to evaluate, the step throws, as the other request steps do.
        case WsOpen(url, timeout) =>
          val curl = ElCompiler.compile[String](url)
          // The timeout is an Int constant or a compiled String; any other type raises a
          // MatchError at build time.
          val ctimeout:TestContext => Validation[Int] = 
            timeout match
              case i:Int => i.expressionSuccess
              case s:String => ElCompiler.compile[Int](s)
          (tc: TestContext) =>
            ((for {
              url <- curl(tc)
              timeout <- ctimeout(tc)
            } yield { OTWsOpen(url, timeout.toLong) }) match
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )

        // The request is made once, and only its query is an expression. Each run returns a copy
        // with the evaluated query, and the made request is left unchanged.
        case req0: (SqlSelect | SqlUpdate) =>
          val req = req0.make.asInstanceOf[OTJdbc]
          val cquery = ElCompiler.compile[String](req.query)
          (tc: TestContext) =>
            (cquery(tc).map(query => req.copy(query = query)) match
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )

        // Every Http field that can hold an expression is compiled once here, and the closure
        // below evaluates them all on each call.
        case req0: Http =>
          val req = req0.make
          val curl = ElCompiler.compile[String](req.url)
          val ctimeout: TestContext => Validation[Int] = req.timeout match
            case t: Int => t.expressionSuccess
            case t:Long => t.toInt.expressionSuccess
            case t: String => ElCompiler.compile[Int](t)
          // A null method is compiled as "GET".
          val cmethod: TestContext => Validation[String] = ElCompiler.compile[String](if req.method == null then "GET" else req.method)
          val cstatus: TestContext => Validation[Int] = req.status match
            case i: Int => i.expressionSuccess
            case t: String => ElCompiler.compile[Int](t)
          val cconnectTimeout: TestContext => Validation[Int] = req.connectTimeout match
            case t: Int => t.expressionSuccess
            case t: Long => t.toInt.expressionSuccess
            case t: String => ElCompiler.compile[Int](t)
          // A null body is replaced by an empty-string constant. A null or blank name falls back
          // to the compiled url expression, so the url is used as the name.
          val cbody = if req.body != null then ElCompiler.compile[String](req.body) else "".expressionSuccess
          val cname = if req.name != null && !req.name.isBlank then ElCompiler.compile[String](req.name) else curl
          val chdrs = collection.mutable.Map[String, TestContext => Validation[String]]()
          // Headers are compiled per key; a null header map gives no headers.
          if req.headers != null then req.headers.foreach((k,v) => chdrs += k -> ElCompiler.compile[String](v))

          (tc: TestContext) =>
            // Headers are evaluated first, so a failing header throws before any other field is
            // evaluated.
            val hdrs = collection.mutable.Map[String, String]()
            chdrs.foreach((k, v) =>
              v(tc) match
                case Success(value) => hdrs += k -> value
                case Failure(message) => throw ActionException(message)
            )
            ((for {
              url <- curl(tc)
              timeout <- ctimeout(tc)
              method <- cmethod(tc)
              status <- cstatus(tc)
              connectTimeout <- cconnectTimeout(tc)
              body <- cbody(tc)
              name <- cname(tc)
            } yield {
              OTHttp(url, method, status, req.keepAlive, req.holder, timeout.toLong, connectTimeout.toLong, body, hdrs, name, http2 = req.http2)
            }) match 
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )

        // Same compile-then-evaluate pattern as Http, without name, method or status; the key (the
        // header "key") is evaluated too. The remaining Kafka settings are copied from req as they are.
        case req0: Kafka =>
          val req = req0.make
          val curl = ElCompiler.compile[String](req.url)
          val ctimeout: TestContext => Validation[Int] = req.timeout match
            case t: Int => t.expressionSuccess
            case t: Long => t.toInt.expressionSuccess
            case t: String => ElCompiler.compile[Int](t)
          val cconnectTimeout: TestContext => Validation[Int] = req.connectTimeout match
            case t: Int => t.expressionSuccess
            case t: Long => t.toInt.expressionSuccess
            case t: String => ElCompiler.compile[Int](t)
          val cbody = if req.body != null then ElCompiler.compile[String](req.body) else "".expressionSuccess
          // A null key is not compiled; the null is wrapped as a constant instead.
          val ckey = if req.key != null then ElCompiler.compile[String](req.key) else req.key.expressionSuccess
          val chdrs = collection.mutable.Map[String, TestContext => Validation[String]]()
          if req.headers != null then req.headers.foreach((k, v) => chdrs += k -> ElCompiler.compile[String](v))

          (tc: TestContext) =>
            val hdrs = collection.mutable.Map[String, String]()
            chdrs.foreach((k, v) =>
              v(tc) match
                case Success(value) => hdrs += k -> value
                case Failure(message) => throw ActionException(message)
            )
            ((for {
              url <- curl(tc)
              timeout <- ctimeout(tc)
              connectTimeout <- cconnectTimeout(tc)
              body <- cbody(tc)
              key <- ckey(tc)
            } yield {
              OTKafka(url, req.send, req.holder, timeout.toLong, connectTimeout.toLong, req.pulling, 
                req.bufferSize, key, body, hdrs, 
                req.msgType, req.encoding, req.group)
            }) match 
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )
            
        // The three query kinds share doquery and differ only in the scr method that runs the
        // query.
        case Jsonpath(query, op, expected, saveAs, limit) => doquery(query, op, expected, saveAs, limit)(scr.jsonpath)
        case Xpath(query, op, expected, saveAs, limit) => doquery(query, op, expected, saveAs, limit)(scr._xPath)
        case Regex(query, op, expected, saveAs, limit) => doquery(query, op, expected, saveAs, limit)(scr._regex)
        // Unlike doquery, an evaluation failure here throws an ActionException. On success
        // scr.asserts() runs after subStr and the subStr result is returned.
        case SubStr(str, saveIndexesAs) =>
          val cstr = ElCompiler.compile[String](str)
          val csaveIndexesAs = ElCompiler.compile[String](saveIndexesAs)
          (tc: TestContext) =>
            ((for {
              str <- cstr(tc)
              saveIndexesAs <- csaveIndexesAs(tc)
            } yield {
              scr.subStr(str, saveIndexesAs)
            }) match 
              case Success(value) =>
                scr.asserts()
                value
              case Failure(message) => throw ActionException(message)
              )
        // Each expected status is an Int constant or a compiled String. All of them are evaluated,
        // the first failure throws, and statusIn receives the whole list in order.
        case StatusIn(values@ _*) => 
          val cv = values.map:
            case i:Int => i.expressionSuccess
            case s:String => ElCompiler.compile[Int](s)
          (tc: TestContext) =>
            val v = collection.mutable.Buffer[Int]()
            cv.foreach(on =>
              on(tc) match
                case Success(value) => v += value
                case Failure(message) => throw ActionException(message)
                  )
            scr.statusIn(v.toSeq*)
            scr.asserts()
        // A String status is compiled and checked after evaluation, with a failure thrown. An Int
        // is checked directly.
        case StatusIs(expected) => 
          expected match
            case i:String =>
              val cstr = ElCompiler.compile[Int](i)
              (tc: TestContext) =>
                (cstr(tc).map(scr.statusIs(_)) match 
                  case Success(value) =>
                    scr.asserts()
                    value
                  case Failure(message) => throw ActionException(message)
                  )
            case i:Int =>
              (tc: TestContext) =>
                scr.statusIs(i)
                scr.asserts()

        // Same flow as SubStr, but it calls subStro.
        case SubStro(str, saveIndexesAs) =>
          val cstr = ElCompiler.compile[String](str)
          val csaveIndexesAs = ElCompiler.compile[String](saveIndexesAs)
          (tc: TestContext) =>
            ((for {
              str <- cstr(tc)
              saveIndexesAs <- csaveIndexesAs(tc)
            } yield scr.subStro(str, saveIndexesAs)
              ) match 
                case Success(value) =>
                  scr.asserts()
                  value
                case Failure(message) => throw ActionException(message)
              )
        // Same flow as SubStr; the evaluated pattern and variable name go to subStrCount.
        case SubStrCount(str, saveAs) =>
          val cstr = ElCompiler.compile[String](str)
          val csaveAs = ElCompiler.compile[String](saveAs)
          (tc: TestContext) =>
            ((for {
              str <- cstr(tc)
              saveAs <- csaveAs(tc)
            } yield {
              scr.subStrCount(str, saveAs)
            }) match 
              case Success(value) =>
                scr.asserts()
                value
              case Failure(message) => throw ActionException(message)
              )
        // Same flow as SubStrCount, but it calls subStrCounto.
        case SubStrCounto(str, saveAs) =>
          val cstr = ElCompiler.compile[String](str)
          val csaveAs = ElCompiler.compile[String](saveAs)
          (tc: TestContext) =>
            ((for {
              str <- cstr(tc)
              saveAs <- csaveAs(tc)
            } yield {
              scr.subStrCounto(str, saveAs)
            }) match 
              case Success(value) =>
                scr.asserts()
                value
              case Failure(message) => throw ActionException(message)
              )
        // For each replacement, a String value is compiled and its evaluated result is written to
        // the context under the key. Any other value is written as it is, and a placeholder
        // expression keeps the indexes aligned. Example: [("a", expr), ("b", 5)] stores the
        // evaluated expr under a and 5 under b. A failure is recorded and the loop goes on.
        case req: Template =>
          val exprs = collection.mutable.Buffer[TestContext => Validation[Any]]()
          val compExp = collection.mutable.Buffer[Boolean]()
          req.replacements.foreach:
            case (k, v:String) =>
              compExp += true
              exprs += ElCompiler.compile[Any](v)
            case (k, v) =>
              compExp += false
              exprs += "".expressionSuccess
          val _compExp = compExp.toArray
          (tc: TestContext) =>
            var i = 0
            exprs.foreach(e =>
              e(tc) match
                case Success(value) => tc.update(req.replacements(i)._1, if _compExp(i) then value else req.replacements(i)._2)
                case Failure(message) => scr._failedChecks += message
              i = i + 1
                  )
            scr.asserts()

        // Accepts entries of (query, op, expected) or (query, op). _compExp marks, by index, the
        // entries whose expected was compiled.
        case req: Check =>
          val compExp = collection.mutable.Buffer[Boolean]()
          val exprs: Array[(TestContext => Validation[String], TestContext => Validation[String], Any)] = req.list.map:
            case (query: String, op: String, expected) =>
              expected match
                case s: String =>
                  compExp += true
                  (ElCompiler.compile[String](query), ElCompiler.compile[String](op), ElCompiler.compile[Any](s))
                case s: Seq[?] =>
                  compExp += true
                  val sExp = s.map {
                    case st: String => ElCompiler.compile[Any](st)
                    case x => x
                  }
                  (ElCompiler.compile[String](query), ElCompiler.compile[String](op), sExp)
                case _ =>
                  compExp += false
                  (ElCompiler.compile[String](query), ElCompiler.compile[String](op), "".expressionSuccess)
            case (query: String, op: String) =>
              compExp += false
              (ElCompiler.compile[String](query), ElCompiler.compile[String](op), "".expressionSuccess)
          val _compExp = compExp.toArray
          (tc: TestContext) =>
            // i follows exprs and req.list in step, so literal expectations can be read back by
            // index.
            var i = 0
            exprs.foreach:
              case (_query, _op, _expected) =>
                // A compiled expected is evaluated and checked together with the query and the op.
                // Every failing part appends its own message to _failedChecks instead of throwing.
                if _compExp(i) then
                  val exp: Validation[Any] = _expected match
                    case s: Seq[?] =>
                      Validation.sequenceMixed(s.map {
                        case e: (TestContext => Validation[Any]) => e(tc)
                        case x => x
                      })
                    case e: (TestContext => Validation[Any]) => e(tc)
                  (_query(tc), _op(tc), exp) match
                    case (Success(query), Success(op), Success(expected)) =>
                      // The format in the test context picks the checker. For Text a single
                      // String is wrapped into a List.
                      tc.asInstanceOf[TestContextImpl].format match
                        case Format.Xml =>
                          scr.xpath(query, op, expected, namespaces = tc.asInstanceOf[TestContextImpl].namespaces)
                        case Format.Json =>
                          scr.jsonpath(query, op, expected)
                        case Format.Text =>
                          expected match
                            case s: String => scr.regex(query, op, List(s))
                            case s: Seq[String] @unchecked => scr.regex(query, op, s)
                            case _ => scr._failedChecks += s"wrong format of expected for regex (must be String | Seq[String]): $expected"
                    case error =>
                      error._1 match
                        case Failure(message) => scr._failedChecks += message
                        case _ =>
                      error._2 match
                        case Failure(message) => scr._failedChecks += message
                        case _ =>
                      error._3 match
                        case Failure(message) => scr._failedChecks += message
                        case _ =>
                else
                  (_query(tc), _op(tc)) match
                    case (Success(query), Success(op)) =>
                      req.list(i) match
                        case (_, _, expect) =>
                          tc.asInstanceOf[TestContextImpl].format match
                            case Format.Xml =>
                              scr.xpath(query, op, expect, namespaces = tc.asInstanceOf[TestContextImpl].namespaces)
                            case Format.Json =>
                              scr.jsonpath(query, op, expect)
                            case Format.Text =>
                              expect match
                                case s: String => scr.regex(query, op, List(s))
                                case s: Seq[String] @unchecked => scr.regex(query, op, s)
                                case _ => scr._failedChecks += s"wrong format of expected for regex (must be String | Seq[String]): $expect"
                        case (_, _) =>
                          tc.asInstanceOf[TestContextImpl].format match
                            case Format.Xml =>
                              scr.xpath(query, op, null, namespaces = tc.asInstanceOf[TestContextImpl].namespaces)
                            case Format.Json =>
                              scr.jsonpath(query, op, null)
                            case Format.Text =>
                              scr.regex(query, op, null)
                    case error =>
                      error._1 match
                        case Failure(message) => scr._failedChecks += message
                        case _ =>
                      error._2 match
                        case Failure(message) => scr._failedChecks += message
                        case _ =>
                // Incremented for every entry, whether it passed or failed, so the index stays
                // aligned with req.list.
                i = i + 1
            scr.asserts()
          
        // The value of tc.json becomes the step's result and goes through coLoad like any other
        // closure result.
        case Json => (tc:TestContext) => tc.asInstanceOf[TestContextImpl].json
        // Namespace URIs are compiled once. On each run, one that fails to evaluate records its
        // message and is stored as null.
        case req: Xml =>
          val _namespaces = req.namespaces.map((k, v) => k -> ElCompiler.compile[String](v))
          (tc: TestContext) =>
            // Parsing the response sets the Xml format, so later Check and Save steps use XPath.
            tc.asInstanceOf[TestContextImpl].xml
            tc.asInstanceOf[TestContextImpl].namespaces = _namespaces.map((k, v) =>
              v(tc) match
                case Success(value) => k -> value
                case Failure(message) =>
                  scr._failedChecks += message
                  k -> null
              )
            scr.asserts()

        // Each entry is (expression, variable name), optionally followed by a Boolean flag that
        // defaults to false. The map goes from the compiled name to the compiled expression, and
        // the flags stay in a parallel array.
        case req: Save =>
          val _op = collection.mutable.Buffer[Boolean]()
          val _vars = req.vars.map:
            case (v: String, k: String) =>
              _op += false
              ElCompiler.compile[String](k) -> ElCompiler.compile[String](v)
            case (v: String, k: String, o: Boolean) =>
              _op += o
              ElCompiler.compile[String](k) -> ElCompiler.compile[String](v)
          val op = _op.toArray
          (tc: TestContext) =>
            // i advances on both the success and the failure path, so each entry keeps its own
            // flag from op.
            var i = 0
            _vars.foreach:
              case (_k, e) =>
                (_k(tc), e(tc)) match
                  case (Success(k), Success(value)) =>
                    // The current response format picks XPath, JSONPath or regex for the save, the
                    // same choice Check makes.
                    tc.asInstanceOf[TestContextImpl].format match
                      case Format.Xml =>
                        scr.xpath(value, op(i), saveAs = k, namespaces = tc.asInstanceOf[TestContextImpl].namespaces)
                      case Format.Json =>
                        scr.jsonpath(value, op(i), saveAs = k)
                      case Format.Text =>
                        scr.regex(value, op(i), saveAs = k)
                    i = i + 1
                  case error =>
                    error._1 match
                      case Failure(message) => scr._failedChecks += message
                      case _ =>
                    error._2 match
                      case Failure(message) => scr._failedChecks += message
                      case _ =>
                    "" -> null
                    i = i + 1
            scr.asserts()

        // The text and timeout are evaluated on each run. The timeout is widened to Long, and a
        // failure throws.
        case WsTextMessage(text, timeout) =>
          val ctext = ElCompiler.compile[String](text)
          val ctimeout: TestContext => Validation[Int] = timeout match
            case i: Int => i.expressionSuccess
            case s: String => ElCompiler.compile[Int](s)
          (tc: TestContext) =>
            ((for {
              text <- ctext(tc)
              timeout <- ctimeout(tc)
            } yield OTWsMessage(text, timeout.toLong)) match
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )

        // The bytes come either from an expression that must evaluate to Array[Byte] or from a
        // literal array used as it is.
        case WsBinaryMessage(bytes, timeout) =>
          val cbytes: TestContext => Validation[Array[Byte]] = bytes match
            case s: String => ElCompiler.compile[Array[Byte]](s)
            case b: Array[Byte] => b.expressionSuccess
          val ctimeout: TestContext => Validation[Int] = timeout match
            case i: Int => i.expressionSuccess
            case s: String => ElCompiler.compile[Int](s)
          (tc: TestContext) =>
            ((for {
              bytes <- cbytes(tc)
              timeout <- ctimeout(tc)
            } yield OTWsMessage(bytes, timeout.toLong)) match
              case Success(value) => value
              case Failure(message) => throw ActionException(message)
              )

        // Each run returns the same OTWsClose value.
        case WsClose => () => OTWsClose

        // Jms, JmsIBM, Clean, and Send/Receive/Get whose URL names its connector: the request is
        // built once; a JMS request's url, body, headers and String options are filled per call.
        case req0: (Jms | JmsIBM | Send | Receive | Clean) =>
          // Send and Receive are made and then converted by RequestConverter. Jms, JmsIBM and
          // Clean are made directly as Request values.
          val req = req0 match
            case s: Send => RequestConverter.toOTRequest(s.make)
            case r: Receive => RequestConverter.toOTRequest(r.make)
            case r: Request => r.make
          req match
            case r: JMS =>
              // Unwraps a Validation, throwing an ActionException with the failure message.
              def ev[T](v: Validation[T]): T = v match
                case Success(value) => value
                case Failure(message) => throw ActionException(message)
              // The JMS url must be a String here. Options that are not Strings become constant
              // successes, so every option can be evaluated the same way.
              val curl = ElCompiler.compile[String](r.url.asInstanceOf[String])
              val cbody = ElCompiler.compile[String](r.body)
              val chdrs = if r.headers == null then null else r.headers.map((k, v) => k -> ElCompiler.compile[String](v))
              val copts = if r.options == null then null else r.options.map {
                case (k, v: String) => k -> ElCompiler.compile[String](v)
                case (k, v) => k -> ((_: TestContext) => Success(v))
              }
              (tc: TestContext) =>
                val url = ev(curl(tc))
                val body = ev(cbody(tc))
                val hdrs = if chdrs == null then null else chdrs.map((k, c) => k -> ev(c(tc)))
                val opts = if copts == null then null else copts.map((k, c) => k -> ev(c(tc)))
                // Each run returns a copy of the made request holding the evaluated url, body,
                // headers and options; the made request itself is not changed.
                r match
                  case j: OTJms => j.copy(url = url, options = opts, body = body, headers = hdrs)
                  case j: OTJmsIBM => j.copy(url = url, options = opts, body = body, headers = hdrs)
            // Any request other than JMS needs no evaluation, so the same made request is returned
            // on every run.
            case r => () => r

        // An unsupported step fails while the script is being built, and the message gives its
        // index and class.
        case unknown => throw ActionException(s"Undefended type of script step $i ${unknown.getClass}: $unknown")

      end match

    end parseStep
    
    // Steps are parsed in order, so transactionNum ends up holding this load's own count plus
    // those of all nested parts.
    for i <- 0 until load.length do ret += parseStep(i, load(i))
    
    
    // The finished _Load takes the parsed array and the total count; its cursor starts at 0.
    _Load(ret.toArray, scr, transactionNum)
  end build
