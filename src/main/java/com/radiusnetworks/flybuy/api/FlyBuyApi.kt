/*
 * Forwards each remote API call to the network client and keeps the two tokens that the request
 * interceptors read. initialize must run before any call: it records the app token and passes the
 * base URL and cache directory to the client. The customer token is shared mutable state: the
 * customer-creating calls write it, and the customer-token interceptor reads it on every later
 * request.
 */
package com.radiusnetworks.flybuy.api

import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequestData
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.NotifyEventData
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.FlyBuyNetworkClient
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import java.io.File

/**
 * The SDK's entry to the remote API. Every call blocks until the answer arrives: call it off the
 * main thread. A customer created, logged in or signed up keeps its token in [customerApiToken].
 */
object FlyBuyApi {
    /** Sent with every request; set by [initialize]. */
    var appToken: String = ""
        /**
         * Only initialize writes it, and the app-token interceptor reads it again on each request.
         */
        private set

    /** Sent with every request when not blank; calls that need it answer 401 locally without it. */
    var customerApiToken: String = ""

    fun initialize(appToken: String, baseUrl: String, cacheDir: File) {
        this.appToken = appToken
        FlyBuyNetworkClient.initialize(baseUrl, cacheDir)
    }

    /**
     * Stores a token only from an ApiSuccessResponse whose body, data and apiToken are all
     * non-null; an empty or error answer keeps the old token. also hands back the same response
     * unchanged.
     */
    private fun ApiResponse<CustomerResponse>.keepToken() = also {
        (it as? ApiSuccessResponse)?.body?.data?.apiToken?.let { token -> customerApiToken = token }
    }

    fun app() = FlyBuyNetworkClient.app()
    /**
     * Create, login and sign-up pass through keepToken, so after one succeeds the next request
     * carries that customer's token.
     */
    fun createCustomer(request: CreateCustomerRequest) = FlyBuyNetworkClient.createCustomer(request).keepToken()
    fun login(request: LoginRequest) = FlyBuyNetworkClient.login(request).keepToken()
    fun signUpCustomer(request: SignUpCustomerRequest) = FlyBuyNetworkClient.signUpCustomer(request).keepToken()
    fun customer() = FlyBuyNetworkClient.customer()
    /**
     * updateCustomer and setNewPassword also answer with a customer body but skip keepToken, so a
     * token in their answer is not stored.
     */
    fun updateCustomer(request: UpdateCustomerRequest) = FlyBuyNetworkClient.updateCustomer(request)
    fun requestNewPassword(request: RequestNewPasswordRequest) = FlyBuyNetworkClient.requestNewPassword(request)
    fun setNewPassword(request: SetNewPasswordRequest) = FlyBuyNetworkClient.setNewPassword(request)
    fun createOrder(data: CreateOrderRequestData) = FlyBuyNetworkClient.createOrder(data)
    fun orders() = FlyBuyNetworkClient.orders()
    fun getOrder(code: String) = FlyBuyNetworkClient.getOrder(code)
    fun claimOrder(code: String, data: ClaimOrderRequestData) = FlyBuyNetworkClient.claimOrder(code, data)
    fun updateOrder(code: String, data: UpdateOrderRequestData) = FlyBuyNetworkClient.updateOrder(code, data)
    fun orderEvent(data: OrderEventRequestData) = FlyBuyNetworkClient.orderEvent(data)

    /**
     * page, perPage and filter may be null; the coordinates stay Double here, though the service
     * sends them as text.
     */
    fun sites(latitude: Double, longitude: Double, radius: Float, page: Int?, perPage: Int?, filter: String?) =
        FlyBuyNetworkClient.sites(latitude, longitude, radius, page, perPage, filter)

    fun searchSites(query: String?, page: Int?, perPage: Int?, filter: String?) =
        FlyBuyNetworkClient.searchSites(query, page, perPage, filter)

    fun getNotifyCampaigns() = FlyBuyNetworkClient.notifyCampaigns()
    fun getNotifySites(latitude: Double, longitude: Double, radius: Float) = FlyBuyNetworkClient.notifySites(latitude, longitude, radius)
    fun notifyEvent(data: NotifyEventData) = FlyBuyNetworkClient.notifyEvent(data)
}
