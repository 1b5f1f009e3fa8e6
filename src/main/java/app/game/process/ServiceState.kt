/*
 * Sealed states a service moves through, held as singleton objects.
 */
package app.game.process

/**
 * 服务运行状态。
 */
sealed class ServiceState {
    object Stopped : ServiceState()
    object Starting : ServiceState()
    object Running : ServiceState()
}
