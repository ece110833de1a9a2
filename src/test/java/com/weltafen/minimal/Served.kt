package com.weltafen.minimal

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.support.v7.graphics.Palette
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.data.HttpUrlFetcher
import com.bumptech.glide.load.model.GenericLoaderFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.grid_layout.view.*
import org.robolectric.Robolectric
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Test helpers: a server on this machine that serves images made at run time, Glide's fetches
 * pointed at it instead of the app's image hosts, and a wait that runs the main looper.
 */
object Served {
    const val THUMB = 0xFF1E88E5.toInt()
    val files = HashMap<String, ByteArray>()
    /** Requests for these paths wait until their latch opens. */
    val held = HashMap<String, CountDownLatch>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            held[path]?.await()
            val body = files[path] ?: if (path.startsWith("/thumbs/")) png(40, 30, THUMB) else null
            val head = exchange.requestMethod == "HEAD"
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || head) -1 else body.size.toLong())
            if (body != null && !head) exchange.responseBody.write(body)
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    fun png(width: Int, height: Int, argb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, argb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        // A fresh Glide each time: a load that an earlier test left unfinished would hold its cell.
        Glide::class.java.getDeclaredField("glide").apply { isAccessible = true }.set(null, null)
        Glide.get(RuntimeEnvironment.getApplication()).register(GlideUrl::class.java, InputStream::class.java,
                object : ModelLoaderFactory<GlideUrl, InputStream> {
                    override fun build(context: Context?, factories: GenericLoaderFactory?) = ModelLoader<GlideUrl, InputStream> { url, _, _ ->
                        HttpUrlFetcher(GlideUrl(url.toStringUrl().replace(Regex("^https://[^/]+"), base)))
                    }

                    override fun teardown() {}
                })
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The dominant colour of the served thumbnails, which tints their cells. */
    fun thumbDominant() = Palette.from(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(THUMB) }).generate().dominantSwatch!!.rgb

    /** Waits for [condition], running the main looper meanwhile unless [idle] is false. */
    fun waitFor(idle: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            if (idle) ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Binds the first cell to row 1, whose thumbnail is made to arrive late, and at once back to row 0,
     * as fast scrolling does; checks that the late thumbnail and its colour do not reach the cell.
     */
    fun rebindWhileLoading(recycler: RecyclerView, bind: (RecyclerView.ViewHolder, Int) -> Unit) {
        val late = CountDownLatch(1)
        held["/thumbs/late.jpg"] = late
        files["/thumbs/late.jpg"] = png(40, 30, 0xFFE53935.toInt())
        val cell = recycler.findViewHolderForAdapterPosition(0)
        val dominant = thumbDominant()
        // Row 0's thumbnail is blue, the late one red.
        val shown = { (cell.itemView.cover.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)?.let { Color.blue(it) > Color.red(it) } == true &&
                (cell.itemView.carbon.background as ColorDrawable).color == dominant }
        bind(cell, 1)
        bind(cell, 0)
        waitFor(condition = shown)
        late.countDown()
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertTrue(shown())
    }

    fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Opens a speed dial with its main button and taps the mini button beside the label [title]. */
    fun choose(dial: ViewGroup, title: String) {
        dial.getChildAt(dial.childCount - 1).performClick()
        (find(dial, title)!!.parent as ViewGroup).getChildAt(1).performClick()
    }

    /** Checks that [activity] asked for storage, denies it as one that may be asked again, and returns the dialog then shown. */
    fun denyStorage(activity: Activity): Dialog {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        return ShadowDialog.getLatestDialog()
    }
}
