/*
 * Outcomes a player reports; MainActivity sends them to the page by name.
 */
package jp.pelleria.listeners

enum class AudioPlayerBaseStatus {
    Finish, Failure, Incapable
}
