/*
 * Result of starting pairing: device id, optional token, display code and expiry.
 */
package br.com.callevik.gopaneltv

data class PairingInitResult(
    val deviceId: String,
    val deviceToken: String?,
    val pairingCode: String,
    val expiresAtMillis: Long,
)
