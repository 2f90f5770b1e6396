// Stand-in for the TV's platform framework power API. Not the real API: a run or a test sets the
// battery level as the TV would report it.
package com.pelraren.gmpf.api

class PowerManager private constructor() {
    var batteryLevel = 100

    companion object {
        private val instance = PowerManager()

        @JvmStatic
        fun getInstance(): PowerManager = instance
    }
}
