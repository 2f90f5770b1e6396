// Stand-in for the TV's device platform SDK (projection display). Not the real SDK: it keeps the
// auto-keystone trigger, the game mode option and the temporary-switch answer that a run or a test
// sets, as the TV would.
package com.pelraren.device

object GmDisplayManager {
    @JvmField
    var accTriggerAK = true

    @JvmField
    var gameModeOption = 0

    /**
     * Whether the platform handles the temporary keystone switch itself.
     */
    @JvmField
    var temporarySwitchHandled = false

    @JvmStatic
    fun temporarySwitchTrigger(type: Int, enable: Boolean): Boolean = temporarySwitchHandled

    @JvmStatic
    fun setAccTriggerAK(enable: Boolean) {
        accTriggerAK = enable
    }

    @JvmStatic
    fun getAccTriggerAK(): Boolean = accTriggerAK

    @JvmStatic
    fun getGameModeOption(): Int = gameModeOption
}
