/*
 * Runs FlyBuyApi against the shared StandInServer. Each test seeds data through the server's add
 * and set helpers, then makes real API calls and checks two things: the parsed models and what the
 * server recorded. setUp must keep its order: reset the server, clear the static customer token,
 * then initialize FlyBuyApi. FlyBuyApi keeps its base URL, app token and customer token in shared
 * state, so anything a previous test changed would otherwise carry over. The ok and assertError
 * helpers unwrap the ApiResponse variants, so each test reads as a straight chain of calls with
 * their expected results.
 */
package com.radiusnetworks.flybuy.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.radiusnetworks.flybuy.api.model.ClaimOrderRequestData
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequest
import com.radiusnetworks.flybuy.api.model.CreateCustomerRequestData
import com.radiusnetworks.flybuy.api.model.CreateOrderRequestData
import com.radiusnetworks.flybuy.api.model.CustomerInfoData
import com.radiusnetworks.flybuy.api.model.LoginRequest
import com.radiusnetworks.flybuy.api.model.LoginRequestData
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyEvent
import com.radiusnetworks.flybuy.api.model.NotifyEventData
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.api.model.OrderEventRequestData
import com.radiusnetworks.flybuy.api.model.PickupWindowData
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.RequestNewPasswordRequestData
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequest
import com.radiusnetworks.flybuy.api.model.SetNewPasswordRequestData
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequest
import com.radiusnetworks.flybuy.api.model.SignUpCustomerRequestData
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequest
import com.radiusnetworks.flybuy.api.model.UpdateCustomerRequestData
import com.radiusnetworks.flybuy.api.model.UpdateOrderRequestData
import com.radiusnetworks.flybuy.api.network.common.ApiEmptyResponse
import com.radiusnetworks.flybuy.api.network.common.ApiErrorResponse
import com.radiusnetworks.flybuy.api.network.common.ApiResponse
import com.radiusnetworks.flybuy.api.network.common.ApiSuccessResponse
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import standin.StandInServer

/** Each group of calls through FlyBuyApi, its interceptors and the client, against the stand-in. */
class FlyBuyApiTest {
    /**
     * A fresh directory per test, passed to FlyBuyApi.initialize as its third argument.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The same server object serves every test, which is why setUp resets it before seeding
     * anything.
     */
    private val server = StandInServer.shared()

    @Before
    fun setUp() {
        server.reset()
        // Cleared before initialize so that a token left by an earlier createCustomer or login
        // cannot reach this test; customerCallWithoutTokenAnswers401WithoutRequest depends on it
        // being empty.
        FlyBuyApi.customerApiToken = ""
        // Repeated before every test because unreachableServerGivesErrorResponse and
        // interceptorHeadersReachServer re-initialize with another URL or an empty app token.
        FlyBuyApi.initialize("test-app-token", server.baseUrl(), tmp.root)
    }

    /** Frees the default port for the Robolectric tests, whose sandbox loads its own server class. */
    @After
    fun tearDown() = server.stop()

    /**
     * Throws if the text does not parse to a JSON object, which fails the test at the seeding
     * step.
     */
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * Any other variant throws AssertionError; for a non-error response such as ApiEmptyResponse
     * the let yields null, so the message reads "expected a body, got null".
     */
    private fun <T> ok(response: ApiResponse<T>): T = (response as? ApiSuccessResponse)?.body
        ?: throw AssertionError("expected a body, got " + (response as? ApiErrorResponse)?.let { "${it.code} ${it.message}" })

    /**
     * A success or empty response gives null here, which never equals an Int code, so the
     * assertion fails.
     */
    private fun <T> assertError(code: Int, response: ApiResponse<T>) =
        assertEquals(code, (response as? ApiErrorResponse)?.code)

    /**
     * Creating a customer also stores its API token in FlyBuyApi.customerApiToken, as customers
     * asserts, so every later call in the test runs as this customer; data!! fails the test when
     * the body carries no data.
     */
    private fun newCustomer(name: String = "Ann") = ok(FlyBuyApi.createCustomer(
        CreateCustomerRequest(CreateCustomerRequestData(name, "555-0100", "Sedan", "Blue", "ABC123", true, true)))).data!!

    /**
     * Coordinates are interpolated inside quotes, so the server receives strings, e.g. 37.79
     * becomes "37.79"; the returned site id is what later calls pass.
     */
    private fun addSite(name: String, latitude: Double, longitude: Double) = server.addSite(json(
        """{"name":"$name","fullAddress":"$name Road","latitude":"$latitude","longitude":"$longitude","prearrivalSeconds":120}"""))

    @Test
    fun appConfig() {
        // Seeded as plain JSON numbers, these come back typed per field: notifyMaxSites as Long 5L
        // and notifySiteSearchRadiusMeters as Float 1000f.
        server.setApp(json("""{"id":7,"notifyMaxSites":5,"notifySiteSearchRadiusMeters":1000,"googleMapsApiKey":"key",
            "androidPickupLocationFilter":{"proximityToSite":100,"intervalSeconds":2.0,"priority":"low_power","smallestDisplacement":5.0}}"""))
        val app = ok(FlyBuyApi.app()).data!!
        assertEquals(7, app.id)
        assertEquals(5L, app.notifyMaxSites)
        assertEquals(1000f, app.notifySiteSearchRadiusMeters)
        assertEquals("low_power", app.androidPickupLocationFilter!!.priority)
    }

    @Test
    fun customers() {
        val created = newCustomer()
        assertEquals(created.apiToken, FlyBuyApi.customerApiToken)
        assertEquals("Ann", ok(FlyBuyApi.customer()).data!!.name)

        // Null fields leave stored values unchanged: name and car color change, while carType is
        // still "Sedan" on the next read.
        ok(FlyBuyApi.updateCustomer(UpdateCustomerRequest(UpdateCustomerRequestData("Ann B", null, null, "Red", null))))
        val read = ok(FlyBuyApi.customer()).data!!
        assertEquals("Ann B" to "Red", read.name to read.carColor)
        assertEquals("Sedan", read.carType)

        // Attaches an email and password to the customer created above, so the login below
        // resolves to the same customer id.
        ok(FlyBuyApi.signUpCustomer(SignUpCustomerRequest(SignUpCustomerRequestData("ann@example.com", "pw1"))))
        // Emptying the token shows that login sets it again, to the value createCustomer gave.
        FlyBuyApi.customerApiToken = ""
        assertEquals(created.id, ok(FlyBuyApi.login(LoginRequest(LoginRequestData("ann@example.com", "pw1")))).data!!.id)
        assertEquals(created.apiToken, FlyBuyApi.customerApiToken)

        // This call answers with no body, so the response is ApiEmptyResponse, not
        // ApiSuccessResponse.
        assertTrue(FlyBuyApi.requestNewPassword(RequestNewPasswordRequest(RequestNewPasswordRequestData("ann@example.com"))) is ApiEmptyResponse)
        // The reset token the server issued for this email; setNewPassword needs it.
        val resetToken = server.passwordResetToken("ann@example.com")
        ok(FlyBuyApi.setNewPassword(SetNewPasswordRequest(SetNewPasswordRequestData(resetToken, "pw2"))))
        // After the reset the old password is refused with 401, and the new one logs into the same
        // customer.
        assertError(401, FlyBuyApi.login(LoginRequest(LoginRequestData("ann@example.com", "pw1"))))
        assertEquals(created.id, ok(FlyBuyApi.login(LoginRequest(LoginRequestData("ann@example.com", "pw2")))).data!!.id)
    }

    @Test
    fun orders() {
        // The site must exist before createOrder, which needs both a site id and a customer token.
        val siteId = addSite("Market", 37.79, -122.39)
        newCustomer()
        val window = PickupWindowData("2026-12-16T10:00:00Z", "2026-12-16T11:00:00Z")
        // The returned order embeds its site and customer; its redemptionCode is the key that
        // getOrder, updateOrder and claimOrder take instead of the numeric id.
        val order = ok(FlyBuyApi.createOrder(CreateOrderRequestData(siteId, "P-1", null, window, "curbside", null))).data!!
        assertEquals("Market" to "37.79", order.site!!.name to order.site!!.latitude)
        assertEquals("Ann", order.customer!!.name)
        val code = order.redemptionCode!!
        assertEquals(order.id, ok(FlyBuyApi.getOrder(code)).data!!.id)

        val updated = ok(FlyBuyApi.updateOrder(code, UpdateOrderRequestData(null, "en_route", "12", null))).data!!
        assertEquals("en_route" to "12", updated.customerState to updated.spotIdentifier)

        // A location_update with customer state "arrived" is expected to set customerState, etaAt
        // and arrivedAt on the order; single() also fails if the server recorded more than one
        // event.
        val event = OrderEventRequestData(order.id, "location_update", "arrived", 60, "37.79", "-122.39", 5f, "always")
        assertTrue(FlyBuyApi.orderEvent(event) is ApiEmptyResponse)
        assertEquals("location_update", server.orderEvents().single().get("eventType").asString)
        val afterEvent = ok(FlyBuyApi.getOrder(code)).data!!
        assertEquals("arrived", afterEvent.customerState)
        assertNotNull(afterEvent.etaAt)
        assertNotNull(afterEvent.arrivedAt)

        // Seeded with a null customer token, so the order has no customer until claimOrder
        // attaches "Bo"; orders() then lists both this order and the one created above.
        server.addOrder(null, json("""{"siteId":$siteId,"redemptionCode":"CLAIM1"}"""))
        val claimed = ok(FlyBuyApi.claimOrder("CLAIM1", ClaimOrderRequestData(CustomerInfoData("Bo", null, null, null, null), "pickup"))).data!!
        assertEquals("Bo" to "pickup", claimed.customer!!.name to claimed.pickupType)
        assertEquals(setOf(order.id, claimed.id), ok(FlyBuyApi.orders()).data!!.map { it.id }.toSet())
    }

    @Test
    fun sites() {
        // Pier sits exactly at the query point and Market is 0.0001 degrees off on each axis, so
        // nearest-first gives Pier then Market; Far is well outside 1000 m.
        val near = addSite("Market", 37.7900, -122.3900)
        val nearer = addSite("Pier", 37.7901, -122.3901)
        addSite("Far", 38.5, -121.5)
        assertEquals(listOf(nearer, near), ok(FlyBuyApi.sites(37.7901, -122.3901, 1000f, null, null, null)).data!!.map { it.id })
        // With 2 and 1 in the fifth and sixth arguments, only the second-nearest site, Market,
        // comes back.
        assertEquals(listOf(near), ok(FlyBuyApi.sites(37.7901, -122.3901, 1000f, 2, 1, null)).data!!.map { it.id })
        // The lowercase filter "market" still matches "Market".
        assertEquals(listOf(near), ok(FlyBuyApi.sites(37.7901, -122.3901, 1000f, null, null, "market")).data!!.map { it.id })
        // Text search needs no coordinates; "pier" finds only Pier.
        assertEquals(listOf(nearer), ok(FlyBuyApi.searchSites("pier", 1, 10, null)).data!!.map { it.id })
    }

    @Test
    fun notifyCalls() {
        // Interest area 5 carries beaconMajor 42; the campaign points at it by interestAreaId, and
        // the response returns it under included.interestAreas.
        server.addInterestArea(json("""{"id":5,"beaconMajor":42}"""))
        val campaignId = server.addNotifyCampaign(json("""{"interestAreaId":5,"targetingType":"beacon_area_of_interest",
            "startDay":"2026-01-01","endDay":"2026-12-31","repeatability":"once","deferOnPickup":true,
            "content":{"notification":{"title":"Hi","message":"Come in"},"metadata":"{\"a\":\"b\"}"}}"""))
        server.addNotifySite(json("""{"latitude":"37.79","longitude":"-122.39","campaignIds":[$campaignId],"beaconMinor":3}"""))
        // This site lists no campaigns and lies far outside the 500 m search below, so only the
        // first site is returned.
        server.addNotifySite(json("""{"latitude":"38.5","longitude":"-121.5","campaignIds":[],"beaconMinor":null}"""))

        val campaigns = ok(FlyBuyApi.getNotifyCampaigns())
        // The campaigns response carries its own sync interval, which must be positive.
        assertTrue(campaigns.minSyncIntervalSeconds > 0)
        val campaign = campaigns.data!!.single()
        assertEquals(NotifyCampaignTargetingType.beacon_area_of_interest, campaign.targetingType)
        assertEquals(NotifyRepeatability.once, campaign.repeatability)
        // metadata is seeded as a JSON string inside the JSON, so it arrives as the text
        // {"a":"b"}, not as an object.
        assertEquals("Hi" to "{\"a\":\"b\"}", campaign.content.notification.title to campaign.content.metadata)
        assertEquals(42, campaigns.included!!.interestAreas!!.single().beaconMajor)

        val site = ok(FlyBuyApi.getNotifySites(37.7905, -122.39, 500f)).data!!.single()
        assertEquals(listOf(campaignId), site.campaignIds)
        // The query point is 0.0005 degrees of latitude north of the site, about 0.0005 × 111 km ≈
        // 55 m, hence the 40 to 70 m window.
        assertTrue(site.distanceMeters.toFloat() in 40f..70f)

        val event = NotifyEvent("g-1", "CAMPAIGN_NOTIFIED", "2026-12-16T10:00:00Z", campaignId, mapOf("siteId" to "3"))
        val sent = FlyBuyApi.notifyEvent(NotifyEventData("install-1", listOf(event)))
        // Either a bodiless or a bodied success is accepted for this call.
        assertTrue(sent is ApiEmptyResponse || sent is ApiSuccessResponse)
        val stored = server.notifyEvents().single()
        // Each stored event carries its own guid together with the outer appInstanceId of the
        // batch.
        assertEquals("g-1" to "install-1", stored.get("guid").asString to stored.get("appInstanceId").asString)
    }

    @Test
    fun customerCallWithoutTokenAnswers401WithoutRequest() {
        // With no customer token both calls return 401, and the /api/v1/ request count stays at 0,
        // so the client refuses before sending anything.
        assertError(401, FlyBuyApi.orders())
        assertError(401, FlyBuyApi.customer())
        assertEquals(0, server.requestCount("/api/v1/"))
    }

    @Test
    fun serverErrorComesBackWithItsStatus() {
        newCustomer()
        // Site 999 was never added; the server answers 422, and the client keeps both the status
        // and the message naming the unknown site.
        val response = FlyBuyApi.createOrder(CreateOrderRequestData(999, null, null, null, null, null))
        assertError(422, response)
        assertTrue((response as ApiErrorResponse).message!!.contains("unknown site"))
        // A redemption code the server does not know gives 404.
        assertError(404, FlyBuyApi.getOrder("NOPE"))
    }

    @Test
    fun unreachableServerGivesErrorResponse() {
        // Port 0 makes the OS choose a free port; use closes the socket right away, so nothing is
        // listening when the API connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        FlyBuyApi.initialize("test-app-token", "http://127.0.0.1:$closedPort/api/v1/", tmp.root)
        // A failed connection has no HTTP status, so the error carries ApiResponse.NO_RESPONSE as
        // its code.
        assertError(ApiResponse.NO_RESPONSE, FlyBuyApi.app())
    }

    @Test
    fun interceptorHeadersReachServer() {
        server.setApp(json("""{"id":1}"""))
        ok(FlyBuyApi.app())
        // Every request carries the app token, Accept and an X-Client beginning with android-sdk/;
        // X-Customer-Token is absent while no customer exists.
        assertEquals("test-app-token", server.lastHeader("X-App-Token"))
        assertEquals("application/json", server.lastHeader("Accept"))
        assertTrue(server.lastHeader("X-Client")!!.startsWith("android-sdk/"))
        assertEquals(null, server.lastHeader("X-Customer-Token"))

        val token = newCustomer().apiToken
        ok(FlyBuyApi.customer())
        // Once newCustomer has set the token, customer calls send it as X-Customer-Token.
        assertEquals(token, server.lastHeader("X-Customer-Token"))

        // With an empty app token the server refuses even app() with 401.
        FlyBuyApi.initialize("", server.baseUrl(), tmp.root)
        assertError(401, FlyBuyApi.app())
    }
}
