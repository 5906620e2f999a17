/*
 * Declares a stateless singleton object with no members.
 */
package http.content

object NoOp
