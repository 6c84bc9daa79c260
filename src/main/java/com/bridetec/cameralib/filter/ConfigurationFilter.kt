/*
 * Holds a filter's adjustable settings, each with a range, a default, a current value and visible
 * and dirty flags, and compares filters by these settings regardless of list order.
 */
package com.bridetec.cameralib.filter

/**
 * Equality matches configurations by name, so list order does not matter; hashCode agrees
 * with it.
 */
class ConfigurationFilter(var configurations: MutableList<Configuration> = mutableListOf()) {

    /**
     * As a data class it compares every constructor field, including currentValue, visible and
     * dirty, so a changed value makes two filters unequal.
     */
    data class Configuration(
        val name: String,
        val defaultValue: Int,
        val minimumValue: Int,
        val maximumValue: Int,
        var currentValue: Int = defaultValue,
        var visible: Boolean = false,
        var dirty: Boolean = false) {

        fun reset() {
            currentValue = defaultValue
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ConfigurationFilter) return false

        if (other.configurations.size != configurations.size) return false

        val configurationMap = configurations.associateBy { it.name }
        val otherConfigurationMap = other.configurations.associateBy { it.name }

        var filtersEqual = false

        for (entry in configurationMap.keys) {
            val otherConf = otherConfigurationMap[entry]
            val originalConf = configurationMap[entry]

            // The flag actually records a mismatch and stays true once set; a name absent from
            // other gives null, which also counts as a mismatch.
            if(!filtersEqual && originalConf == otherConf) {
                continue
            } else {
                filtersEqual = true
            }
        }

        return !filtersEqual
    }

    override fun hashCode(): Int = configurations.associateBy { it.name }.hashCode()
}
