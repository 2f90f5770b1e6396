/*
 * Reads a string resource ID into a local that is never used.
 */
package com.pelraren.resources

class Test {
    fun testFun(){
        //是资源ID
        val hdmi_1_4 = R.string.hdmi_1_4
    }
}
