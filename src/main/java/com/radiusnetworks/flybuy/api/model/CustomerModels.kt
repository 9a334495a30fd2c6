/*
 * Defines the customer call bodies. Each request nests its fields under a data key through a
 * matching RequestData class, just as a response wraps CustomerData. CustomerData.apiToken is the
 * value FlyBuyApi stores as the customer token after a create, login or sign-up.
 */
package com.radiusnetworks.flybuy.api.model

// JSON bodies of the customer calls. Keys are the property names.

data class CustomerResponse(val data: CustomerData?)

/**
 * id is non-null in Kotlin, but Gson sets fields reflectively, so an answer without id yields 0
 * rather than an exception.
 */
data class CustomerData(
    val id: Int,
    val apiToken: String?,
    val name: String?,
    val phone: String?,
    val email: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?,
)

data class CreateCustomerRequest(val data: CreateCustomerRequestData)

data class CreateCustomerRequestData(
    val name: String?,
    val phone: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?,
    val termsOfService: Boolean?,
    val ageVerification: Boolean?,
)

data class LoginRequest(val data: LoginRequestData)

data class LoginRequestData(val email: String?, val password: String?)

data class SignUpCustomerRequest(val data: SignUpCustomerRequestData)

data class SignUpCustomerRequestData(val email: String?, val password: String?)

data class UpdateCustomerRequest(val data: UpdateCustomerRequestData)

data class UpdateCustomerRequestData(
    val name: String?,
    val phone: String?,
    val carType: String?,
    val carColor: String?,
    val licensePlate: String?,
)

data class RequestNewPasswordRequest(val data: RequestNewPasswordRequestData)

data class RequestNewPasswordRequestData(val email: String?)

data class SetNewPasswordRequest(val data: SetNewPasswordRequestData)

data class SetNewPasswordRequestData(val resetPasswordToken: String?, val password: String?)
