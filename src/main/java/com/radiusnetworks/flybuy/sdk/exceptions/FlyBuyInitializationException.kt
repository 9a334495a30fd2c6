package com.radiusnetworks.flybuy.sdk.exceptions

/** Thrown when [className] is used before [configureCall] has run. */
class FlyBuyInitializationException(className: String, configureCall: String) :
    IllegalStateException("$className is not initialized: call $configureCall first")
