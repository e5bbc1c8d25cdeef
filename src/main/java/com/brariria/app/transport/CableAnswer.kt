/*
 * Enumerates three answer states, declared as IDLE, MAC_SET and ASK_HOST.
 */
package com.brariria.app.transport

enum class CableAnswer {

    IDLE,

    MAC_SET,

    ASK_HOST,
}
