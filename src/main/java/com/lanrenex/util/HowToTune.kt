/*
 * Holds one numbered text entry as two immutable strings, number and content.
 */
package com.lanrenex.util

class HowToTune{

    val number: String
    val content: String

    constructor(number: String, content: String) {
        this.number = number
        this.content = content
    }
}
