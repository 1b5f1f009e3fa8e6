package app.game.process

import java.util.concurrent.atomic.AtomicInteger

/**
 * 服务条目。
 *
 * @param serviceId 服务标识
 * @param serviceClass 对应的 Service 类型
 */
class ServiceEntry(
    @JvmField val serviceId: Int,
    @JvmField val serviceClass: Class<*>
) {

    /**
     * Starts as Stopped and is volatile, so changes are seen across threads.
     */
    @Volatile
    @JvmField
    var state: ServiceState = ServiceState.Stopped

    @JvmField
    val restartCount = AtomicInteger(0)

    @JvmField
    var enabled = true
}
