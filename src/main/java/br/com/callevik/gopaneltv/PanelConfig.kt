/*
 * One panel's position, URL to show and optional refresh interval in seconds.
 */
package br.com.callevik.gopaneltv

data class PanelConfig(
    val position: Int,
    val url: String,
    val refreshIntervalSec: Int?,
)
