/*
 * Exercises the checks ExtHostService relies on as plain functions, without binding the service.
 * ExtCallerPolicy decides from a caller's package names and certificate digest, and
 * Contract.negotiate compares the host's protocol information with the extension's.
 * HostCommandPolicy and Validators check command and settings fields, and HostPhotoPolicy checks a
 * photo handoff's size. Each case starts from a ContractDefaults value and changes one field, so a
 * refusal traces back to that field. The bare Application keeps the app's start-up out of the run.
 */
package com.fenranix.cuso4__v1.extension

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.velsario.cuso4.contract.CommandRequest
import com.velsario.cuso4.contract.Contract
import com.velsario.cuso4.contract.ContractDefaults
import com.velsario.cuso4.contract.ErrorCode
import com.velsario.cuso4.contract.PhotoResultCode
import com.velsario.cuso4.contract.Validators
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules ExtHostService applies to the extension app and to what it sends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // rules under test; the app's start-up (handshake to its server) is no part of them
class ExtHostRulesTest {

    /**
     * requestId defaults to 1 and arg0 to 0, so a case changes only the field it is about.
     */
    private fun command(kind: Int, arg0: Int = 0, requestId: Int = 1) =
        CommandRequest().apply { this.requestId = requestId; this.kind = kind; this.arg0 = arg0 }

    @Test
    fun callerWithAnotherPackageCertificateOrProtocolIsRefused() {
        // The extension package installed with a certificate of its own: read back the way
        // ExtHostService reads it, it is not one of the pinned ones.
        val pm = RuntimeEnvironment.getApplication().packageManager
        // Registers the extension package in Robolectric's package manager with a single signer of
        // its own, so getPackageInfo below finds it.
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = ExtPackage.PACKAGE
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(64) { b -> b.toByte() }))) }
        })
        // GET_SIGNING_CERTIFICATES fills signingInfo; the first apkContentsSigners entry is the
        // installed signer, which certSha256 hashes into the digest form isTrusted compares.
        val signer = pm.getPackageInfo(ExtPackage.PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo!!.apkContentsSigners.first().toByteArray()
        // A digest that is not pinned is refused, and so is no digest at all.
        assertFalse(ExtCallerPolicy.isTrusted(listOf(ExtPackage.PACKAGE), ExtCallerPolicy.certSha256(signer)))
        assertFalse(ExtCallerPolicy.isTrusted(listOf(ExtPackage.PACKAGE), null))

        // A pinned certificate does not let another package in, nor one sharing the extension's uid.
        val pinned = ExtCallerPolicy.EXT_RELEASE_CERT_SHA256
        // isTrusted accepts the pinned digest uppercased and written as colon-separated byte
        // pairs.
        assertTrue(ExtCallerPolicy.isTrusted(listOf(ExtPackage.PACKAGE), pinned.uppercase().chunked(2).joinToString(":")))
        assertFalse(ExtCallerPolicy.isTrusted(listOf("com.example.other"), pinned))
        // Every package sharing the caller's uid must be the extension: one extra name refuses the
        // whole list, and an empty list is refused too.
        assertFalse(ExtCallerPolicy.isTrusted(listOf(ExtPackage.PACKAGE, "com.example.other"), pinned))
        assertFalse(ExtCallerPolicy.isTrusted(emptyList(), pinned))

        // The host's own ProtocolInfo as ExtHostService states it, against extensions of another
        // protocol or below the minimum versionCode.
        val host = ContractDefaults.hostProtocolInfo(383, "7.2.0", 16128, 10, 0)
        // With 10 as the third argument, versionCode 9 gives EXT_TOO_OLD while the default
        // extension info passes, so 10 is the lowest versionCode accepted here.
        assertEquals(ErrorCode.OK, Contract.negotiate(host, ContractDefaults.extProtocolInfo(), 10, 0).code)
        val otherProtocol = ContractDefaults.extProtocolInfo().apply { protocolVersion = 3 }
        // Only protocolVersion differs from the default, so the mismatch is detected on that field
        // alone.
        assertEquals(ErrorCode.PROTOCOL_MISMATCH, Contract.negotiate(host, otherProtocol, 10, 0).code)
        assertEquals(ErrorCode.EXT_TOO_OLD, Contract.negotiate(host, ContractDefaults.extProtocolInfo(versionCode = 9), 10, 0).code)
    }

    @Test
    fun commandOutsideThePolicyIsRefusedWithItsCode() {
        // For kind 1, arg0 100 passes and 101 is refused. Kind 5 refuses arg0 90, kinds 8 and 11
        // are refused with arg0 0, and kind 6 is refused when requestId is 0.
        assertEquals(ErrorCode.OK, HostCommandPolicy.check(command(1, 100)))
        assertEquals(ErrorCode.INVALID_ARGUMENT, HostCommandPolicy.check(command(1, 101)))
        assertEquals(ErrorCode.INVALID_ARGUMENT, HostCommandPolicy.check(command(5, 90)))
        assertEquals(ErrorCode.INVALID_ARGUMENT, HostCommandPolicy.check(command(8)))
        assertEquals(ErrorCode.INVALID_ARGUMENT, HostCommandPolicy.check(command(11)))
        assertEquals(ErrorCode.INVALID_ARGUMENT, HostCommandPolicy.check(command(6, requestId = 0)))

        // What HostCommandExecutor answers for a refused command.
        val accept = ContractDefaults.commandAccept(ErrorCode.INVALID_ARGUMENT)
        // commandAccept with a refusing code gives accepted false and rejectCode set to that
        // code's number.
        assertFalse(accept.accepted)
        assertEquals(ErrorCode.INVALID_ARGUMENT.code, accept.rejectCode)
    }

    @Test
    fun settingsOutOfRangeFailValidators() {
        assertEquals(ErrorCode.OK, Validators.validateSettings(ContractDefaults.settings()))
        // Each lambda sets one field to a value the validator refuses: brightness 101, battery
        // percent -1, capture mode 2, sleepIdleMs 999 or 600001, noticeDisplayMs 60001,
        // settingsVersion -1.
        val outOfRange = listOf<(com.velsario.cuso4.contract.GlassesSettings) -> Unit>(
            { it.glassesBrightness = 101 }, { it.minBatteryPercent = -1 }, { it.captureMode = 2 },
            { it.sleepIdleMs = 999 }, { it.sleepIdleMs = 600_001 }, { it.noticeDisplayMs = 60_001 },
            { it.settingsVersion = -1 },
        )
        for (change in outOfRange) {
            // A fresh default settings object per case, so an earlier change never carries into
            // the next check.
            val s = ContractDefaults.settings().also(change)
            assertEquals(ErrorCode.INVALID_ARGUMENT, Validators.validateSettings(s))
        }
    }

    @Test
    fun photoHandoffOverTheSizeLimitIsRefused() {
        val limit = Contract.MAX_PHOTO_BYTES
        // validate returns null for an accepted photo and a PhotoResultCode for a refused one;
        // exactly MAX_PHOTO_BYTES passes and one byte more fails, so the limit is inclusive.
        assertNull(HostPhotoPolicy.validate(limit, "image/jpeg", 4000, 3000))
        assertEquals(PhotoResultCode.PHOTO_INVALID, HostPhotoPolicy.validate(limit + 1, "image/jpeg", 4000, 3000))
    }
}
