/*
 * Robolectric tests of ShowGlass, which opens one wallpaper from a link and a name. open builds
 * the intent with a thumbnail link on Served's local server and waits until the image is shown and
 * refreshing has stopped; snack waits for a snackbar text inside constantine. Tests put
 * solid-colour PNGs into Served.files under the full-size path before opening. They then check
 * which URL was chosen, the status bar tint, saving to external storage, setting the wallpaper at
 * its scaled size, and the storage permission dialog.
 */
package com.weltafen.minimal

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.graphics.Palette
import android.view.View
import com.weltafen.minimal.Served.choose
import com.weltafen.minimal.Served.find
import com.weltafen.minimal.Served.waitFor
import kotlinx.android.synthetic.main.showglass.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShowGlassTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The link is the thumbnail path /thumbs/aN.jpg, while the tests serve the full image at
     * /aN.jpg or /aN.png. The URL assertions below show that ShowGlass must derive that path
     * itself.
     */
    private fun open(number: Int): ShowGlass {
        val intent = Intent(app, ShowGlass::class.java)
                .putExtra("link", "${Served.base}/thumbs/a$number.jpg").putExtra("name", "Minimal $number")
        return Served.launch(ShowGlass::class.java, intent).also { glass ->
            waitFor { glass.wally.drawable != null && !glass.swipes.isRefreshing }
        }
    }

    private fun snack(glass: ShowGlass, message: Int): View {
        lateinit var text: View
        waitFor { find(glass.constantine, app.getString(message))?.also { text = it } != null }
        // The text found is the snackbar's message view, and two parents up is the bar whose
        // background the save test checks.
        return text.parent.parent as View
    }

    @Test
    fun showsTheFullSizeWallpaperAndTintsTheStatusBar() {
        val colour = 0xFFE53935.toInt()
        // Only the jpg is served here. The width of 80 shows that the full image was loaded, not
        // the 40-pixel thumbnail.
        Served.files["/a5.jpg"] = Served.png(80, 40, colour)
        val glass = open(5)
        assertEquals("${Served.base}/a5.jpg", glass.url)
        assertEquals(80, (glass.wally.drawable as BitmapDrawable).bitmap.width)
        // The expected tint is Palette's vibrant swatch of an equal solid bitmap. The status bar
        // colour arrives later, hence the wait.
        val image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        val vibrant = Palette.from(image).generate().vibrantSwatch!!.rgb
        waitFor { glass.window.statusBarColor == vibrant }
    }

    @Test
    fun takesThePngWhenTheJpgDoesNotAnswer200() {
        // No /a6.jpg exists, so the server answers 404 and the png must be used. A height of 60
        // tells it apart from the 30-pixel-high thumbnail.
        Served.files["/a6.png"] = Served.png(30, 60, 0xFF43A047.toInt())
        val glass = open(6)
        assertEquals("${Served.base}/a6.png", glass.url)
        assertEquals(60, glass.image!!.height)
    }

    @Test
    fun saveWritesAJpegNamedWithoutSpacesOverAnOldFile() {
        Served.files["/a7.jpg"] = Served.png(20, 20, 0xFF8E24AA.toInt())
        // An existing text file sits at the target name, built from "Minimal 7" with the space
        // removed. After Save its first bytes must be FF D8, the JPEG start marker, even though
        // the served image is a PNG.
        val old = File(Environment.getExternalStorageDirectory(), "minimal/Minimal7.jpg")
        old.parentFile!!.mkdirs()
        old.writeText("old")
        val glass = open(7)
        choose(glass.fab, app.getString(R.string.save))
        val bar = snack(glass, R.string.saved)
        // A green snackbar background marks the successful save.
        assertEquals(ContextCompat.getColor(app, R.color.colorGreen), (bar.background as ColorDrawable).color)
        assertEquals(0xFF.toByte(), old.readBytes()[0])
        assertEquals(0xD8.toByte(), old.readBytes()[1])
    }

    @Test
    fun setScalesTheWallpaperToTwiceTheScreenHeightKeepingItsShape() {
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER)
        Served.files["/a8.jpg"] = Served.png(100, 50, 0xFFFDD835.toInt())
        val glass = open(8)
        choose(glass.fab, app.getString(R.string.set))
        snack(glass, R.string.done)
        // A 100x50 image set at twice the screen height wide and the screen height high keeps its
        // 2:1 shape; for example, a 1000-pixel screen gives 2000x1000.
        val height = app.resources.displayMetrics.heightPixels
        val set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        assertEquals(2 * height, set.width)
        assertEquals(height, set.height)
    }

    @Test
    fun saveAndSetDoNothingWithoutAWallpaper() {
        // No /gone.jpg or /gone.png is served, so no full image loads and image stays null. The
        // test launches directly, without open's wait for a drawable that never comes.
        val intent = Intent(app, ShowGlass::class.java)
                .putExtra("link", "${Served.base}/thumbs/gone.jpg").putExtra("name", "Gone")
        val glass = Served.launch(ShowGlass::class.java, intent)
        choose(glass.fab, app.getString(R.string.save))
        // Waits for any refresh started by Save to end before trying Set.
        waitFor { !glass.swipes.isRefreshing }
        choose(glass.fab, app.getString(R.string.set))
        assertNull(glass.image)
        assertNull(find(glass.constantine, app.getString(R.string.saved)))
    }

    @Test
    fun storagePermissionDialogShowsAfterADenial() {
        Served.files["/a9.jpg"] = Served.png(20, 20, 0xFF546E7A.toInt())
        val dialog = Served.denyStorage(open(9))
        assertNotNull(find(dialog.window!!.decorView, app.getString(R.string.permissionTitle)))
    }

    @Test
    fun getScaledBoundsFitsTheImageKeepingItsAspectRatio() {
        // getScaledBounds is private, so the test calls it by reflection on an activity that is
        // only built.
        val fit = ShowGlass::class.java.getDeclaredMethod("getScaledBounds", Bounds::class.java, Bounds::class.java)
        fit.isAccessible = true
        val glass = Robolectric.buildActivity(ShowGlass::class.java).get()
        // 1000x500 into 3840x1920 has the same 2:1 shape and fills the box exactly. 4000x1000
        // (4:1) into 940x470 is limited by width, giving 940x235. 1000x2000 (1:2) into 3840x1920
        // is limited by height, giving 960x1920.
        assertEquals(Bounds(3840.0, 1920.0), fit.invoke(glass, Bounds(1000.0, 500.0), Bounds(3840.0, 1920.0)))
        assertEquals(Bounds(940.0, 235.0), fit.invoke(glass, Bounds(4000.0, 1000.0), Bounds(940.0, 470.0)))
        assertEquals(Bounds(960.0, 1920.0), fit.invoke(glass, Bounds(1000.0, 2000.0), Bounds(3840.0, 1920.0)))
    }
}
