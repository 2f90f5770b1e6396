/*
 * Integer codes 1 through 5 for motion actions and messages, such as self-adjust, state and debug
 * info.
 */
package com.pelraren.base.utils

object Motion {
    /**
     * 自调整
     */
    const val MOTION_SELF_ADJUST = 1

    /**
     * 自调整返回
     */
    const val MOTION_AUTO_REVERSE = 2

    /**
     * 状态
     */
    const val MOTION_STATE = 3

    /**
     * 调试信息
     */
    const val MOTION_DEBUG = 4

    const val MOTION_SELF_ADJUST_MESSAGE = 5
}
