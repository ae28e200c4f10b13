/*
 * A MethodType case object with no fields, distinct from every other tag.
 */
package io.ot.api

case object ReceiveAsyncReply extends MethodType
