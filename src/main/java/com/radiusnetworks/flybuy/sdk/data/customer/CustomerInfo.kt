/*
 * A customer's name, phone and vehicle details; any field may be null.
 */
package com.radiusnetworks.flybuy.sdk.data.customer

data class CustomerInfo(
    val name: String?,
    val phone: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?
)
