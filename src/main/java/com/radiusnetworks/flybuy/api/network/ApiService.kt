/*
 * Declares the remote endpoints for Retrofit, which builds the implementation from these
 * annotations and converts bodies with Gson. Each method returns an unexecuted Call, which the
 * caller must run. Retrofit requires the base URL to end with a slash, and these relative paths
 * then resolve under it. Three calls expect no body and are typed Call<Void?>.
 */
package com.radiusnetworks.flybuy.api.network

import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateOrderRequest
import com.radiusnetworks.flybuy.api.model.CustomerResponse
import com.radiusnetworks.flybuy.api.model.GetNotifyCampaignsResponse
import com.radiusnetworks.flybuy.api.model.GetNotifySitesResponse
import com.radiusnetworks.flybuy.api.model.GetOrdersResponse
import com.radiusnetworks.flybuy.api.model.GetSitesResponse
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.NotifyEventRequest
import com.radiusnetworks.flybuy.api.model.OrderEventRequest
import com.radiusnetworks.flybuy.api.model.OrderResponse
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The remote API's calls, relative to the base URL (e.g. `http://host/api/v1/`). */
internal interface ApiService {
    @GET("app")
    fun app(): Call<AppResponse>

    @POST("customers")
    fun createCustomer(@Body request: CreateCustomerRequest): Call<CustomerResponse>

    /**
     * sign_in and sign_up both answer with a customer whose token FlyBuyApi keeps.
     */
    @POST("customers/sign_in")
    fun login(@Body request: LoginRequest): Call<CustomerResponse>

    @POST("customers/sign_up")
    fun signUpCustomer(@Body request: SignUpCustomerRequest): Call<CustomerResponse>

    /**
     * The path carries no id, so the server can tell which customer only from the request's
     * headers, such as the customer token.
     */
    @GET("customer")
    fun customer(): Call<CustomerResponse>

    @PUT("customer")
    fun updateCustomer(@Body request: UpdateCustomerRequest): Call<CustomerResponse>

    /**
     * The same path serves two steps: POST asks for a reset by email, and PUT sets the new
     * password with the reset token.
     */
    @POST("customers/password")
    fun requestNewPassword(@Body request: RequestNewPasswordRequest): Call<Void?>

    @PUT("customers/password")
    fun setNewPassword(@Body request: SetNewPasswordRequest): Call<CustomerResponse>

    @POST("orders")
    fun createOrder(@Body request: CreateOrderRequest): Call<OrderResponse>

    @GET("orders")
    fun orders(): Call<GetOrdersResponse>

    /**
     * Retrofit inserts code into the path and URL-encodes it.
     */
    @GET("orders/{code}")
    fun getOrder(@Path("code") code: String): Call<OrderResponse>

    @POST("orders/{code}/claim")
    fun claimOrder(@Path("code") code: String, @Body request: ClaimOrderRequest): Call<OrderResponse>

    @PUT("orders/{code}")
    fun updateOrder(@Path("code") code: String, @Body request: UpdateOrderRequest): Call<OrderResponse>

    @POST("order_events")
    fun orderEvent(@Body request: OrderEventRequest): Call<Void?>

    /**
     * Coordinates go as strings, and Retrofit leaves a null page, perPage or filter out of the
     * query.
     */
    @GET("sites")
    fun sites(
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("radius") radius: Float,
        @Query("page") page: Int?,
        @Query("perPage") perPage: Int?,
        @Query("filter") filter: String?,
    ): Call<GetSitesResponse>

    @GET("sites/search")
    fun searchSites(
        @Query("query") query: String?,
        @Query("page") page: Int?,
        @Query("perPage") perPage: Int?,
        @Query("filter") filter: String?,
    ): Call<GetSitesResponse>

    @GET("notify/campaigns")
    fun notifyCampaigns(): Call<GetNotifyCampaignsResponse>

    /**
     * Takes the same coordinate form as sites, but has no paging or filter.
     */
    @GET("notify/sites")
    fun notifySites(
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("radius") radius: Float,
    ): Call<GetNotifySitesResponse>

    @POST("notify/events")
    fun notifyEvent(@Body request: NotifyEventRequest): Call<Void?>
}
