package posstub

/*
 * The start command's host (README): Robolectric stands in for an Android device. It starts the
 * stub POS server, runs MainActivity pointed at it and saves a picture of what the screen shows to
 * target/screens/start.png. Run it with `mvn test -Dtest=StartApp`.
 */

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zalnetix.posapp.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = PosStubServer(port = 0).startAndWait()
        System.setProperty("pos.server.url", server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/screens/start.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is running against ${server.url}; its screen: $file")
        server.stop()
    }
}
