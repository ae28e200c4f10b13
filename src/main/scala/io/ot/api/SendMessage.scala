/*
 * Case object of MethodType carrying no payload, used purely as a tag.
 */
package io.ot.api

case object SendMessage extends MethodType
