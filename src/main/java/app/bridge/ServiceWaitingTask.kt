/*
 * Pairs a tag and a replaceable flag with a mutable, nullable Runnable.
 */
package app.bridge

data class ServiceWaitingTask(val tag: String, val replaceable: Boolean, var action: Runnable?)
