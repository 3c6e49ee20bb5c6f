/*
 * Computes a reconnect delay that doubles from base with each failure, is capped, and is then
 * scaled by jitter.
 */
package ba.izeta.autoregsms

import kotlin.random.Random

object ReconnectPolicy {
    fun delay(
        failures: Int,
        base: Long = 5_000,
        cap: Long = 300_000,
        jitter: Double = Random.nextDouble(0.8, 1.2),
    ): Long {
        // With 3 failures, 5000 × 8 = 40000, and jitter 1.1 gives 44000. Eight or more failures
        // reach the 300000 cap, and the lowest result is base / 2.
        val exponent = failures.coerceIn(0, 8)
        val deterministic = (base * (1L shl exponent)).coerceAtMost(cap)
        return (deterministic * jitter.coerceIn(0.8, 1.2))
            .toLong().coerceIn(base / 2, cap)
    }
}
