/*
 * Runs the wrapped steps once per element of a range, storing each element into the test context
 * under a variable name before the body runs. The range comes from a Seq or Array bound to name,
 * from a Map whose keys are each walked in step, or from a String naming a context variable that
 * is read when the run starts. coLoad builds the range and loads the first values when curRange is
 * 0. nextLoadStep advances the body and, each time it finishes, loads the next values and restarts
 * it until a list runs out.
 */
package io.ot.branching

import scala.collection.mutable
import io.ot.{Script, Scripter, CommonValues}
import io.ot.api.OTRequest

/** for each loop in the scenario */
class _Foreach(
    scr: Script, subScripts: _Load,
    seq: Any,
    name: String, counterName: String)
        extends ScriptSteps with CommonValues {

    def log = scr.log

    /**
     * Number of finished passes of the body; load writes it to counterName, so the first pass sees
     * 0.
     */
    var curRange = 0
    var _isLoadStepsEnd = false
    /**
     * Set by load when any key's remaining list is empty; only reset clears it.
     */
    var isRangeEnd = false
    /**
     * Values still to hand out per variable; load takes each head and keeps the tail here.
     */
    var tailRange: mutable.Map[String, List[_]] = null

    def isLoadStepsEnd: Boolean = {
        _isLoadStepsEnd
    }
    
    
    /**
     * Clears progress only: range, tailRange and firstCall survive, so a literal range is built
     * once and reused on later runs.
     */
    def reset(): Unit = {
        curRange = 0
        _isLoadStepsEnd = false
        isRangeEnd = false
    }
    
    def `_start`(scriptRunner: Scripter): Unit = {
        reset()
        subScripts.`_start`(scriptRunner)
    }
    
    def `subStart`(): Unit = {
        reset()
        subScripts.`subStart`()
    }
    
    def `_stoppedInit`(): Unit = {
        reset()
        subScripts.`_stoppedInit`()
    }
    
    /**
     * Example with range x -> List(1, 2): after the first pass curRange becomes 1 and x is set to
     * 2; after the second pass load finds x empty and sets isRangeEnd, so coLoad then returns
     * empty.
     */
    def nextLoadStep(): Unit = {
        subScripts.nextLoadStep()
        if (subScripts.isLoadStepsEnd) {
            curRange += 1
            if (! isRangeEnd) {
                load()
                subScripts.subStart()
            } else {
                _isLoadStepsEnd = true
            }
        }
    }

    def mapList(l: List[_]): List[_] = l.map{ i => i }

    /**
     * Cleared on the first coLoad; a String seq leaves range null, so every later run re-reads the
     * variable through loadDynamicRange.
     */
    var firstCall = true
    var range: mutable.Map[String, List[_]] = null

    /**
     * Looks up the variable named by seq and fills tailRange from its current value; a value of
     * another type, or a Map entry whose value is not a Seq, ends in a MatchError.
     */
    def loadDynamicRange(): Unit = {
        // is the variable name
        scr.tc.any(seq.asInstanceOf[String]) match {
            case i: (Seq[_]) =>
                tailRange = new mutable.HashMap[String, List[_]]
                tailRange(name) = i.toList
            case i: Array[_] =>
                tailRange = new mutable.HashMap[String, List[_]]
                tailRange(name) = i.toList
            // Each key becomes its own session variable, and all keys advance together.
            case i: mutable.Map[_, _] =>
                tailRange = new mutable.HashMap[String, List[_]]
                i.asInstanceOf[mutable.Map[String, _]].foreach{ a =>
                    val (k, v) = a
                    tailRange(k) = v match {
                        case l: mutable.Seq[_] => mapList(l.toList)
                        case l: Seq[_] => mapList(l.toList)
                    }
                }
            case i: Map[_, _] =>
                tailRange = new mutable.HashMap[String, List[_]]
                i.asInstanceOf[Map[String, _]].foreach{ a =>
                    val (k, v) = a
                    tailRange(k) = v match {
                        case l: mutable.Seq[_] => mapList(l.toList)
                        case l: Seq[_] => mapList(l.toList)
                    }
                }
        }
    }

    /**
     * Writes the counter, then moves one head per key into the session. With lists of unequal
     * length the range ends when the shortest runs out, while keys that still have values get
     * their next one in that same call.
     */
    def load(): Unit = {
        if (counterName.nonEmpty) {
            scr.tc.update(counterName, curRange)
        }
        tailRange foreach {a =>
            val (k, v) = a
            if (v.isEmpty) {
                isRangeEnd = true
            } else {
                val vv = v.head
                // store the value into the session
                scr.tc.update(k, vv)
                // tail for the next iteration
                tailRange(k) = v.tail
            }
        }
    }


    def coLoad: OTRequest = {
        if (curRange == 0) {
            if (range != null) {
                // A clone, so the tails taken by load leave range whole for the next run.
                tailRange = range.clone()
            } else if (! firstCall) {
                loadDynamicRange() // later call store into tailRange
            } else {
                firstCall = false
                // on the fist run
                seq match {
                    case _: String => loadDynamicRange() // is the variable name
                    case i: (Seq[_]) =>
                        range = new mutable.HashMap[String, List[_]]
                        range(name) = mapList(i.toList)
                    case i: Array[_] =>
                        range = new mutable.HashMap[String, List[_]]
                        range(name) = mapList(i.toList)
                    case i: mutable.Map[_, _] =>
                        range = new mutable.HashMap[String, List[_]]
                        i.asInstanceOf[mutable.Map[String, _]].foreach{ a =>
                            val (k, v) = a
                            range(k) = v match {
                                case l: mutable.Seq[_] => mapList(l.toList)
                                case l: Seq[_] => mapList(l.toList)
                            }
                        }
                    case i: Map[_, _] =>
                        range = new mutable.HashMap[String, List[_]]
                        i.asInstanceOf[Map[String, _]].foreach{ a =>
                            val (k, v) = a
                            range(k) = v match {
                                case l: mutable.Seq[_] => mapList(l.toList)
                                case l: Seq[_] => mapList(l.toList)
                            }
                        }
                }
                // Stays null in the String case, where loadDynamicRange has already set tailRange.
                if (range != null) {
                    tailRange = range.clone()
                }
            }
            // store the first value into the session
            load()
            // then run the first loop
        }

        // True when load found an exhausted list, such as an empty Seq on the first call, so the
        // body is skipped.
        if (isRangeEnd) {
            empty
        } else {
            subScripts.coLoad
        }
    }
    
    
    def showStep: String =  s"foreach $curRange, ${subScripts.showStep}"
    
    
    def nextInitStep(): Unit = subScripts.nextInitStep()
    
    def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd
    
    def coInit: OTRequest = subScripts.coInit
    
}
