/*
 * Lists the kinds of Presence error, each with a fixed negative code from -301 to -308 and a
 * description that PresenceError passes to SdkError.
 */
package com.radiusnetworks.flybuy.sdk.presence

/**
 * Kinds of [PresenceError], each with its negative [code] (local errors, see SdkError).
 */
enum class PresenceErrorType(val code: Int, val description: String) {
    /**
     * The codes are distinct, so each code maps back to exactly one kind.
     */
    INVALID_PRESENCE_IDENTIFIER_LENGTH(-301, "The presence identifier must be 8 bytes"),
    INVALID_PAYLOAD_LENGTH(-302, "The payload must be at most 32 bytes"),
    LOCATOR_ALREADY_STARTED(-303, "A locator is already started"),
    LOCATOR_NOT_STARTED(-304, "No locator is started"),
    BLUETOOTH_INSUFFICIENT_PERMISSION(-305, "Bluetooth advertise/connect permission is missing"),
    BLUETOOTH_IS_DISABLED(-306, "Bluetooth is disabled"),
    BLE_UNSUPPORTED(-307, "Bluetooth LE advertising is not supported"),
    FAILED_TO_START_ADVERTISING(-308, "Advertising failed to start")
}
