/*
 * Runs the Gatling launcher with -ro on a results directory, choosing the .bat or .sh script by
 * OS, then prints the command and its exit code.
 */
package io.ot

import scala.sys.process.Process

object Report {

  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println("Использование: report <results-directory> <gatling-home>")
      System.exit(1)
    }
    make(args(0), args(1))
  }

  // запускает построение отчёта gatling и печатает код завершения команды
  def make(resultsDir: String, gatlingHome: String): Unit = {
    // An os.name such as Windows 11 selects cmd.exe with the .bat script.
    val isWindows = System.getProperty("os.name").toLowerCase.contains("windows")
    
    val command = if (isWindows) {
      Seq("cmd.exe", "/c", s"$gatlingHome\\bin\\gatling.bat", "-ro", resultsDir)
    } else {
      Seq(s"$gatlingHome/bin/gatling.sh", "-ro", resultsDir)
    }
    
    val env = Map("GATLING_HOME" -> gatlingHome, "NO_PAUSE" -> "true")
    
    println(s"Запускаю команду: ${command.mkString(" ")}")
    
    // The ! call blocks until the script ends; GATLING_HOME and NO_PAUSE are added to the
    // inherited environment.
    val exitCode = Process(command, None, env.toSeq: _*).!
    println(s"Команда завершена с кодом: $exitCode")
  }

}
