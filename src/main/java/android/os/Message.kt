/*
 * Empty message type, carrying no fields, passed to Handler.dispatchMessage.
 */
package android.os

class Message
