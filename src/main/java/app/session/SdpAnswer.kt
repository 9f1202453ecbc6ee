/*
 * Holds one Reply as an SDP answer.
 */
package app.session

data class Answer(val reply: Reply)
