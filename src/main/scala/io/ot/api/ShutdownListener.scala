/*
 * Singleton marker extending MethodType, with a toString equal to its name.
 */
package io.ot.api

case object ShutdownListener extends MethodType
