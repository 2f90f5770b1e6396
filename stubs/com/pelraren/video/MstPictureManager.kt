// Stand-in for the TV's picture-quality SDK. Not the real SDK: a run or a test sets the picture mode
// as the TV would report it.
package com.pelraren.video

class MstPictureManager private constructor() {
    var pictureMode = 0

    companion object {
        private val instance = MstPictureManager()

        @JvmStatic
        fun getInstance(): MstPictureManager = instance
    }
}
