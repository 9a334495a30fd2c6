/*
 * Turns calls on the Retrofit `ApiService` interface into `ApiResponse` values, so callers get
 * errors as values rather than as exceptions. `initialize` must run before any request, because
 * every method reads the `lateinit` `retrofit` field, and reading it earlier throws
 * `UninitializedPropertyAccessException`. Each public method builds its `Call` inside a lambda and
 * passes it to `execute`, which runs it synchronously. Methods for customer-owned data go through
 * `executeAuthenticated` instead, which first checks `FlyBuyApi.customerApiToken`.
 */
package com.radiusnetworks.flybuy.api.network

import com.radiusnetworks.flybuy.api.FlyBuyApi
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequest
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequestData
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.model.GetNotifyCampaignsResponse
import com.radiusnetworks.flybuy.api.model.GetNotifySitesResponse
import com.radiusnetworks.flybuy.api.model.GetOrdersResponse
import com.radiusnetworks.flybuy.api.model.GetSitesResponse
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.NotifyEventData
import com.radiusnetworks.flybuy.api.model.NotifyEventRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.OrderResponse
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.NetworkConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Retrofit

internal object FlyBuyNetworkClient {
    /**
     * Assigned only by `initialize`. A later call to `initialize` replaces it for every request
     * made after that.
     */
    private lateinit var retrofit: Retrofit

    /**
     * Helper method to execute a Retrofit [Call], with common error handling.
     *
     * @param function lambda containing the [Call] to be executed
     */
    private fun <T> execute(function: () -> Call<T>): ApiResponse<T> {
        // Only `IOException` is caught and converted. Any other exception thrown while building or
        // running the call reaches the caller.
        return try {
            // Retrofit's synchronous `execute` returns HTTP error statuses as a `Response` rather
            // than throwing. So both success and error statuses arrive at `fromResponse`, and only
            // transport failures take the catch branch.
            ApiResponse.fromResponse(function.invoke().execute())
        } catch (e: IOException) {
            ApiResponse.fromException(e)
        }
    }

    /**
     * `isNotBlank` treats an empty token, or one made only of whitespace such as " ", as absent.
     * Such a token takes the 401 branch before the lambda is invoked, so no `Call` is even
     * created.
     */
    private fun <T> executeAuthenticated(function: () -> Call<T>): ApiResponse<T> {
        if (FlyBuyApi.customerApiToken.isNotBlank()) {
            return execute(function)
        } else {
            // Without a customer token, report unauthorized without sending a request
            return ApiErrorResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null)
        }
    }

    /**
     * Goes through plain `execute`, so it runs whatever the token is. The same holds for
     * `createCustomer`, `login`, the notify calls, `requestNewPassword`, `sites`, `getOrder` and
     * `searchSites`.
     */
    fun app(): ApiResponse<AppResponse> = execute {
        // `retrofit.create` builds a fresh `ApiService` proxy on each call. It always uses
        // whichever instance `initialize` set most recently.
        retrofit.create(ApiService::class.java).app()
    }

    fun createCustomer(createCustomerRequest: CreateCustomerRequest): ApiResponse<CustomerResponse> = execute {
        retrofit.create(ApiService::class.java).createCustomer(createCustomerRequest)
    }

    /**
     * Wraps the caller's data in a `CreateOrderRequest` envelope before sending. The
     * `notifyEvent`, `orderEvent`, `claimOrder` and `updateOrder` methods wrap their data the same
     * way.
     */
    fun createOrder(createOrderData: CreateOrderRequestData): ApiResponse<OrderResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).createOrder(CreateOrderRequest(createOrderData))
    }

    fun customer(): ApiResponse<CustomerResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).customer()
    }

    fun login(loginRequest: LoginRequest): ApiResponse<CustomerResponse> = execute {
        retrofit.create(ApiService::class.java).login(loginRequest)
    }

    fun notifyCampaigns(): ApiResponse<GetNotifyCampaignsResponse> = execute {
        retrofit.create(ApiService::class.java).notifyCampaigns()
    }

    fun notifyEvent(notifyEventData: NotifyEventData): ApiResponse<Void?> = execute {
        retrofit.create(ApiService::class.java).notifyEvent(NotifyEventRequest(notifyEventData))
    }

    fun notifySites(latitude: Double, longitude: Double, radius: Float): ApiResponse<GetNotifySitesResponse> = execute {
        // Latitude and longitude go out as strings built by `Double.toString`, so 40.5 becomes
        // "40.5". Radius is passed on as a `Float`.
        retrofit.create(ApiService::class.java).notifySites(latitude.toString(), longitude.toString(), radius)
    }

    fun orderEvent(orderEventRequestData: OrderEventRequestData): ApiResponse<Void?> = executeAuthenticated {
        retrofit.create(ApiService::class.java).orderEvent(OrderEventRequest(orderEventRequestData))
    }

    fun orders(): ApiResponse<GetOrdersResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).orders()
    }

    fun requestNewPassword(requestNewPasswordRequest: RequestNewPasswordRequest): ApiResponse<Void?> = execute {
        retrofit.create(ApiService::class.java).requestNewPassword(requestNewPasswordRequest)
    }

    fun setNewPassword(setNewPasswordRequest: SetNewPasswordRequest): ApiResponse<CustomerResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).setNewPassword(setNewPasswordRequest)
    }

    /**
     * Unlike `createCustomer`, this requires a non-blank customer token. That means a token must
     * already be in place before sign-up.
     */
    fun signUpCustomer(signUpCustomerRequest: SignUpCustomerRequest): ApiResponse<CustomerResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).signUpCustomer(signUpCustomerRequest)
    }

    fun sites(latitude: Double, longitude: Double, radius: Float, page: Int?, perPage: Int?, filter: String?): ApiResponse<GetSitesResponse> = execute {
        // The nullable `page`, `perPage` and `filter` values are passed through unchanged. The
        // same happens in `searchSites`.
        retrofit.create(ApiService::class.java).sites(latitude.toString(), longitude.toString(), radius, page, perPage, filter)
    }

    fun updateCustomer(updateCustomerRequest: UpdateCustomerRequest): ApiResponse<CustomerResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).updateCustomer(updateCustomerRequest)
    }

    /**
     * Fetching an order by code needs no token. Claiming or updating that order needs one.
     */
    fun getOrder(code: String): ApiResponse<OrderResponse> = execute {
        retrofit.create(ApiService::class.java).getOrder(code)
    }

    fun claimOrder(code: String, claimOrderData: ClaimOrderRequestData): ApiResponse<OrderResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).claimOrder(code, ClaimOrderRequest(claimOrderData))
    }

    fun updateOrder(code: String, updateOrderRequestData: UpdateOrderRequestData): ApiResponse<OrderResponse> = executeAuthenticated {
        retrofit.create(ApiService::class.java).updateOrder(code, UpdateOrderRequest(updateOrderRequestData))
    }

    fun searchSites(query: String?, page: Int?, perPage: Int?, filter: String?): ApiResponse<GetSitesResponse> = execute {
        retrofit.create(ApiService::class.java).searchSites(query, page, perPage, filter)
    }

    fun initialize(baseUrl: String, cacheDir: File) {
        // Builds a new Retrofit instance from `NetworkConfig` and stores it. Requests that already
        // hold the previous instance's `Call` are unaffected.
        retrofit = NetworkConfig(baseUrl, false, cacheDir).createRetrofitBuilder().build()
    }
}
