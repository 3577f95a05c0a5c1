/*
 * Receives a player's status for a category and value.
 */
package jp.pelleria.listeners

interface AudioPlayerBaseListener {
    fun onStatusChanged(category: String, value: String, status: AudioPlayerBaseStatus)
}
