package io.ot

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * Jackson module named in conf/application.conf (pekko.serialization.jackson.jackson-modules): a
 * Throwable in a message between members is written through its getters (message, cause, stack
 * trace), not its private fields, which the JDK does not open to Jackson.
 */
class ThrowableModule extends SimpleModule {
  setMixInAnnotation(classOf[Throwable], classOf[ThrowableModule.NoFields])
}

object ThrowableModule {
  @JsonAutoDetect(fieldVisibility = Visibility.NONE)
  abstract class NoFields
}
