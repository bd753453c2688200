/*
 * Three connection states that push status can take.
 */
package com.quaderia.wifisniffer.update

enum class PushStatus {
    CONNECTED, CONNECTING, DISCONNECTED
}
