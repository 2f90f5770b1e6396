/*
 * Declares an empty class with no members or behavior.
 */
package com.pelraren.widget

class Radio
