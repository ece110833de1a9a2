package com.weltafen.minimal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start, run by `mvn -q test -Dtest=Start` and left out of the tests. Under Robolectric, the
 * stand-in for the device, it does the host's part: it starts the launcher activity that the
 * manifest names, lets the first batch load, prints the toolbar's title and the cells' titles, and
 * writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val grid = activity.findViewById(R.id.recyclerView) as RecyclerView
        val swipes = activity.findViewById(R.id.swipes) as SwipeRefreshLayout
        Served.waitFor { grid.adapter != null && !swipes.isRefreshing }
        println((activity.findViewById(R.id.toolbar) as Toolbar).title)
        (activity as MainActivity).list!!.forEach { println(it.name) }
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }
}
