/*
 * Pairs a SimpleMessage with a validateAs name and an insertion-ordered config map; the companion
 * apply passes all three to the constructor unchanged.
 */
package io.ot.api.model

import scala.collection.mutable.LinkedHashMap

/**
 * Validate Message
 */
class ValidateMessage( val message: SimpleMessage[_], val validateAs: String,  val config: LinkedHashMap[String,Any] )

object ValidateMessage {
    
    def apply(message: SimpleMessage[_], validateAs: String, config: LinkedHashMap[String,Any]) = {
      new ValidateMessage(message, validateAs, config)
    }

}
