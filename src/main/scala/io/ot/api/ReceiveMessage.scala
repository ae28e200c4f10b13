/*
 * Fieldless singleton implementing MethodType, compared by reference in matches.
 */
package io.ot.api

case object ReceiveMessage extends MethodType
