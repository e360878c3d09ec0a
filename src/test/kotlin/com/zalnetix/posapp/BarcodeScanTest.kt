/*
 * Runs the barcode scanner screen under Robolectric's shadow camera. scan grants the camera
 * permission, registers a back-facing camera, logs in and opens the scanner. It then finds the
 * BarcodeView and its TextureView in the view tree and hands the preview a SurfaceTexture. Next it
 * reaches the Camera object through the scanner's private fields and keeps pushing an NV21 frame
 * holding a QR code into the preview callback until the test's condition holds. The tests check
 * that a known code fills the cart, an unknown code gives a toast, and the close button hides the
 * scanner.
 */
package com.zalnetix.posapp

import android.Manifest
import android.hardware.Camera
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/**
 * There is no camera here: Robolectric's camera shadow stands in, and the scanner's preview is fed a
 * frame drawn from a QR code that ZXing encodes.
 */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search from this view, the view itself included, returning the first view of the
     * given class or null when nothing in the subtree matches.
     */
    private fun <T> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /**
     * Reads a private field by reflection, walking from the owner's class up through its
     * superclasses because the field may be declared on a parent. firstNotNullOf throws if no
     * class in the chain declares that name.
     */
    private fun field(owner: Any, type: Class<*>, name: String): Any? =
        generateSequence<Class<*>>(owner.javaClass) { it.superclass }.firstNotNullOf { c ->
            c.declaredFields.find { it.name == name }
        }.apply { isAccessible = true }.get(owner)

    /** Opens the scanner from the camera icon and shows the code to its camera until the app reacts. */
    private fun scan(code: String, reacted: () -> Boolean) {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Without camera info for id 0, the shadowed device has no back camera for the scanner to
        // open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        app.logInAndWaitForProducts()
        app.onNodeWithContentDescription("Scan").performClick()
        lateinit var scanner: BarcodeView
        // The scanner view appears after the click is handled, so the tree is searched on every
        // poll and the first match is kept.
        app.waitFor("scanner") { app.activity.window.decorView.find(BarcodeView::class.java)?.also { scanner = it } != null }
        // The preview's TextureView gets its surface as a device's display would give it.
        lateinit var preview: TextureView
        // Waiting for a nonzero width means layout has run, so the width and height passed to the
        // listener below are real sizes.
        app.waitFor("preview laid out") { scanner.find(TextureView::class.java)?.takeIf { it.width > 0 }?.also { preview = it } != null }
        val texture = SurfaceTexture(false)
        preview.setSurfaceTexture(texture)
        // The scanner attaches this listener to its preview, and calling it directly reports the
        // surface as ready; the !! fails at once if no listener is attached.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, preview.width, preview.height)
        // The chain cameraInstance, then cameraManager, then camera reaches the Camera the scanner
        // opened, and its preview size sets the size of the frame.
        val camera = field(field(field(scanner, BarcodeView::class.java, "cameraInstance")!!, Any::class.java, "cameraManager")!!, Any::class.java, "camera") as Camera
        val size = camera.parameters.previewSize
        val frame = frameShowing(code, size.width, size.height)
        app.waitFor("the scan") {
            // A frame is delivered only while the shadow reports a running preview, and the same
            // frame is sent on every poll until reacted() holds, whenever the preview starts.
            if (shadowOf(camera).isPreviewing) shadowOf(camera).invokePreviewCallback(frame)
            reacted()
        }
    }

    /** An NV21 preview frame: the code in black on white in its middle, grey chroma. */
    private fun frameShowing(code: String, width: Int, height: Int): ByteArray {
        // The code square is half the shorter side. For a 640×480 preview that is 240 px, centred
        // at offsets (640−240)/2 = 200 and (480−240)/2 = 120.
        val side = minOf(width, height) / 2
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side)
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter size per
        // channel, so width*height*3/2 bytes. Filling with 128 leaves the chroma neutral, and the
        // loop overwrites only the luma bytes.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val mx = x - (width - side) / 2
            val my = y - (height - side) / 2
            // Pixels outside the centred square, or where the matrix bit is clear, are white
            // (255); set bits are black (0).
            val black = mx in 0 until side && my in 0 until side && matrix[mx, my]
            frame[y * width + x] = (if (black) 0 else 255).toByte()
        }
        return frame
    }

    @Test
    fun scannedProductGoesIntoTheCart() {
        scan("6001000000002") { app.activity.cartItems.value.isNotEmpty() }
        assertEquals(listOf(2L to 1), app.activity.cartItems.value.map { it.product.id to it.quantity })
        app.waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Mineral Water 1L added to cart" }
        // The scanner closes itself after a successful scan, so its close button is gone.
        app.onNodeWithContentDescription("Close scanner").assertDoesNotExist()
    }

    @Test
    fun unknownCodeSaysProductNotFound() {
        // A code that no product has gives only a toast and leaves the cart empty.
        scan("0000000000000") { ShadowToast.getTextOfLatestToast() == "Product not found" }
        assertTrue(app.activity.cartItems.value.isEmpty())
    }

    @Test
    fun closeButtonClosesThePreview() {
        app.logInAndWaitForProducts()
        // This test needs no camera info, since it only opens and closes the scanner.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.onNodeWithContentDescription("Scan").performClick()
        app.onNodeWithContentDescription("Close scanner").performClick()
        app.onNodeWithContentDescription("Close scanner").assertDoesNotExist()
    }
}
