package com.quaderia.wifisniffer.ui

/**
 * Estado tipado con TODAS las permisiones OBLIGATORIAS y OPCIONALES.
 */
data class PermissionState(val hasLocation: Boolean = false, val hasBackgroundLocation: Boolean = false, val hasNearbyWifi: Boolean = false, val hasNotifications: Boolean = false, val isIgnoringBatteryOptimizations: Boolean = false, val isGpsEnabled: Boolean = false){
    /**
     * Indica si todas las funcionalidades básicas críticas están listas.
     */
    val allGranted: Boolean
        get() = hasLocation && hasNearbyWifi && hasNotifications

    /**
     * Indica si todas las funcionalidades avanzadas y optimizadas están 100% configuradas.
     */
    val isFullyConfigured: Boolean
        get() = allGranted && hasBackgroundLocation && isIgnoringBatteryOptimizations && isGpsEnabled
}
