/*
 * One callback for finished work; it can be written as a lambda.
 */
package jp.pelleria.listeners

fun interface OnCompleteListener {
    fun onComplete()
}
