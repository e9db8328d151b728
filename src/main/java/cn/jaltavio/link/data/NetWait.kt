/*
 * Runs a polling loop around a caller-supplied readiness probe and maps each wait state to a
 * render model for the waiting surface. run calls the probe repeatedly and classifies each Probe
 * result. It reports changes through onChange with a View built by describe and returns an
 * Outcome. All loop state is local to one run call: its start time and a count of back-to-back
 * Unavailable results.
 */
package cn.jaltavio.link.data

import kotlinx.coroutines.delay

/**
 * Wait / retry coordinator around a readiness probe.
 *
 * Maps each wait state to the copy shown on the waiting surface (title, hint,
 * cancel/retry availability) and bounds the wait with a total cap, so a
 * consumer never spins indefinitely.
 */
object NetWait {

    enum class State { CONNECTING, READY, FAILED, CANCELLED }

    /** Coarse render model for the waiting surface. */
    data class View(
        val show: Boolean,
        val title: String,
        val hint: String,
        val canCancel: Boolean,
        val canRetry: Boolean,
    )

    /** Only [State.READY] lets the app proceed; every other state keeps the waiting/retry surface. */
    fun allowsAppAccess(state: State?): Boolean = state == State.READY

    /**
     * reason only changes the FAILED hint: "timeout" must match exactly, while any "service…"
     * value, such as the "service-503" that run builds, takes the service hint.
     */
    fun describe(state: State?, reason: String = ""): View = when (state) {
        // Unknown state is shown like a generic failure that can be retried.
        null -> View(true, "暂时进不去", "暂时连不上，请稍后再试", canCancel = false, canRetry = true)
        State.CONNECTING -> View(true, "正在为你准备…", "马上就好，你的工作台正在打开", canCancel = true, canRetry = false)
        State.FAILED -> View(true, "暂时进不去",
            when {
                reason == "timeout" -> "等太久了，请稍后再试"
                reason.startsWith("service") -> "服务暂时不可用，请稍后再试"
                else -> "暂时连不上，请稍后再试"
            }, canCancel = false, canRetry = true)
        State.CANCELLED -> View(true, "已取消，你可以随时重新登录", "", canCancel = false, canRetry = true)
        // show is false, so nothing is rendered once ready.
        State.READY -> View(false, "", "", false, false)
    }

    /** What one readiness probe reports. */
    sealed interface Probe {
        /** The probe found the home app: ready. */
        data class Ready(val homeApp: GatewayAuth.HomeApp?) : Probe

        /** Not ready yet — keep waiting. */
        object Connecting : Probe

        /** Definitive non-success — terminal FAILED immediately. */
        data class Failed(val reason: String = "") : Probe

        /** Transient failure — retried, FAILED after two in a row. */
        data class Unavailable(val reason: String = "service", val code: Int = 0) : Probe
    }

    /**
     * run sets homeApp only for READY; the FAILED outcomes carry the reason that describe also
     * received.
     */
    data class Outcome(val state: State, val homeApp: GatewayAuth.HomeApp? = null, val reason: String = "")

    /**
     * Probes until [Probe.Ready] (→ [State.READY] + homeApp) or a terminal
     * failure ([State.FAILED]: a [Probe.Failed], two consecutive
     * [Probe.Unavailable], or more than [totalWaitCapMs] elapsed). Between
     * probes it waits at most 1.5 s (bounded by [probeTimeoutMs]); after a
     * probe that throws it waits [probeTimeoutMs]. [onChange] fires with
     * [State.CONNECTING] at the start and with the final state at the end.
     */
    suspend fun run(
        totalWaitCapMs: Long = UxStrings.Const.totalWaitCapMs,
        probeTimeoutMs: Long = UxStrings.Const.probeTimeoutMs,
        onChange: (State, View) -> Unit = { _, _ -> },
        probe: suspend () -> Probe,
    ): Outcome {
        val startedAt = System.currentTimeMillis()
        onChange(State.CONNECTING, describe(State.CONNECTING))
        var unavailableCount = 0
        while (true) {
            // The cap is checked only here, so a slow probe or delay can overrun it. With a 30000
            // ms cap, a check at 29900 ms passes, and the timeout fires on a later pass.
            if (System.currentTimeMillis() - startedAt > totalWaitCapMs) {
                onChange(State.FAILED, describe(State.FAILED, "timeout"))
                return Outcome(State.FAILED, reason = "timeout")
            }
            // A thrown probe resets the Unavailable streak and waits the full probeTimeoutMs (8000
            // ms by default). continue then skips the shorter delay at the loop's end.
            when (val r = try { probe() } catch (e: Exception) { unavailableCount = 0; delay(probeTimeoutMs); continue }) {
                is Probe.Ready -> {
                    onChange(State.READY, describe(State.READY))
                    return Outcome(State.READY, r.homeApp)
                }
                is Probe.Failed -> {
                    onChange(State.FAILED, describe(State.FAILED, r.reason))
                    return Outcome(State.FAILED, reason = r.reason)
                }
                is Probe.Unavailable -> {
                    // Pre-increment makes the second consecutive Unavailable terminal; the first
                    // only falls through to the delay.
                    if (++unavailableCount >= 2) {
                        // A code of 503 yields "service-503", while 0 or a negative code yields
                        // "service". Both still hit describe's startsWith("service") branch.
                        val reason = "service" + if (r.code > 0) "-${r.code}" else ""
                        onChange(State.FAILED, describe(State.FAILED, reason))
                        return Outcome(State.FAILED, reason = reason)
                    }
                }
                // A Connecting result breaks an Unavailable streak, so Unavailable, Connecting,
                // Unavailable keeps waiting.
                Probe.Connecting -> unavailableCount = 0
            }
            // With the defaults this is min(8000, 1500) = 1500 ms; a probeTimeoutMs of 500
            // shortens it to 500 ms.
            delay(minOf(probeTimeoutMs, 1_500L))
        }
    }
}
