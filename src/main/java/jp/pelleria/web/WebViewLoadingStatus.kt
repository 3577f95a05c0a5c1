/*
 * Lists loading states; the two back-button states both count as back pressed.
 */
package jp.pelleria.web

enum class WebViewLoadingStatus {
    Loading, BackButtonPressed, BackButtonProcessing, Idle;

    val isBackButtonPressed
        get() = this == BackButtonPressed || this == BackButtonProcessing
}
