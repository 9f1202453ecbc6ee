package app.endpoints

import account.BodyReader
import app.feedback.ProductFeedbackClient
import app.session.TelemetryReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ServiceEndpointsTest {
    @After
    fun clear() {
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
    }

    @Test
    fun plainHttpIsRefusedUnlessTheSettingPointsTheAppAtThisMachine() {
        assertThrows(IllegalArgumentException::class.java) { TelemetryReporter("http://127.0.0.1:8080") }
        assertThrows(IllegalArgumentException::class.java) { ProductFeedbackClient("http://127.0.0.1:8080", BodyReader()) }

        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080/v1/telemetry/session-quality", TelemetryReporter("https://relay-service.example/").endpointUrl)
        ProductFeedbackClient(ServiceEndpoints.accountApiBase(), BodyReader())
        assertThrows(IllegalArgumentException::class.java) { ProductFeedbackClient("http://sync.app.example", BodyReader()) }
    }
}
