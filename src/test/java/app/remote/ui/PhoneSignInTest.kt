package app.remote.ui

import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.test.core.app.ApplicationProvider
import app.endpoints.ServiceEndpoints
import com.obdavan.remote.controller.ControllerViewModel
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountServer

/** The JVM has no AndroidKeyStore: this one keeps the session envelope's AES key in memory. */
class MemoryKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    companion object { val keys = HashMap<String, Key>() }
}

class MemoryAesKeyGenerator : KeyGeneratorSpi() {
    private var alias = ""
    override fun engineInit(random: SecureRandom?) = Unit
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
    override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
    override fun engineGenerateKey(): SecretKey =
        SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { MemoryKeyStore.keys[alias] = it }
}

@RunWith(RobolectricTestRunner::class)
class PhoneSignInTest {
    private val server = AccountServer(0)
    private val out = System.out

    @After
    fun stop() {
        System.setOut(out)
        System.clearProperty(ServiceEndpoints.ORIGIN_PROPERTY)
        Security.removeProvider("AndroidKeyStore")
        server.stop()
    }

    private fun awaitIdle(vm: ControllerViewModel) {
        val deadline = System.currentTimeMillis() + 10_000
        while (vm.uiState.value.accountBusy && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(vm.uiState.value.accountBusy)
    }

    @Test
    fun theSmsCodeSignsTheViewModelInAndSignOutEndsTheSession() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "in-memory test keystore") {
            init {
                put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
                put("KeyGenerator.AES", MemoryAesKeyGenerator::class.java.name)
            }
        })
        System.setProperty(ServiceEndpoints.ORIGIN_PROPERTY, "http://127.0.0.1:${server.port()}/")
        val vm = ControllerViewModel(ApplicationProvider.getApplicationContext())
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        vm.sendPhoneLoginCode("13800138000")
        awaitIdle(vm)
        System.setOut(out)
        val code = Regex("sign-in code for \\+8613800138000: (\\d{6})").find(printed.toString())!!.groupValues[1]

        vm.verifyPhoneLoginCode(code)
        awaitIdle(vm)
        val state = vm.uiState.value
        assertEquals(null, state.phoneLoginError)
        assertEquals("signed-in", state.accountMode)
        assertEquals(true, state.accountProvider.account?.accountId?.startsWith("account_"))

        vm.signOutAccount()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("signed-out", vm.uiState.value.accountMode)
        assertEquals(app.account.AccountSessionState.SIGNED_OUT, vm.authRepository.readSessionState()?.phase)
    }
}
