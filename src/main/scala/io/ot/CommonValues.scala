package io.ot

import io.ot.api.{Empty, Pass, Stay}

/**
 * Mixed into scripts and HelpScript so steps can return these markers without qualification.
 */
trait CommonValues {
  /**
   * следующий шаг для выполнения
   * запрос с данным значением не посылается на сервер
   */
  val empty = Empty
  /**
   * пустой запрос, при котором не выполняется действие.
   * Просто возврат пустого значения.
   */
  val pass = Pass
  /**
   * флажок оставления указателя итератора сценария на прежнем месте.
   * Таким образом, при следующем вызове вернёт предыдущую транзакцию
   */
  val stay = Stay

}
