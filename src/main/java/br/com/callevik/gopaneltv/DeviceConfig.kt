/*
 * Returned by getConfig; whenever configured is false, panels is empty.
 */
package br.com.callevik.gopaneltv

data class DeviceConfig(val configured: Boolean, val panels: List<PanelConfig>)
