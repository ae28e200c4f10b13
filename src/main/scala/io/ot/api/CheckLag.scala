/*
 * A field-less singleton message whose meaning lies wholly in its identity.
 */
package io.ot.api

case object CheckLag
