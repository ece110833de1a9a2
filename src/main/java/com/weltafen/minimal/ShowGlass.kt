/*
 * Shows one wallpaper full screen and lets the user save it as a JPEG or set it as the device
 * wallpaper. onCreate reads the thumbnail link and name from the intent and asks for storage
 * permission, and loadWallpaper then downloads the full image on an RxJava io thread into the
 * shared image field. The main thread shows that bitmap and tints the status bar from it. The
 * speed-dial menu passes the same bitmap to saveOrSet, which also does its work on the io thread
 * and reports the result with a snackbar or, on failure, a toast.
 */
package com.weltafen.minimal

import android.app.WallpaperManager
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.graphics.Palette
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.InterstitialAd
import com.squareup.picasso.Picasso

import io.github.kobakei.materialfabspeeddial.FabSpeedDial

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.showglass.*

import rebus.permissionutils.AskAgainCallback
import rebus.permissionutils.FullCallback
import rebus.permissionutils.PermissionEnum
import rebus.permissionutils.PermissionManager

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ShowGlass : AppCompatActivity() {

    /**
     * Reassigned by both loadWallpaper and saveOrSet, so it only ever holds the most recently
     * created stream.
     */
    private var observable: Observable<String>? = null
    var link:String = ""
    var url:String = ""
    var name:String = ""
    /**
     * Written on the io thread by loadWallpaper and read on the main thread by onCompleted and the
     * menu listener.
     */
    var image: Bitmap? = null
    var interstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in place before the layout is
        // inflated.
        setTheme(R.style.App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.showglass)
        Inits()
        AskPermission()
        fab.addOnMenuItemClickListener(object : FabSpeedDial.OnMenuItemClickListener {
            override fun onMenuItemClick(fab: FloatingActionButton, textView: TextView?, itemId: Int) {
                when (itemId) {
                    // image is null until the download finishes, and it stays null if the
                    // download fails. Tapping a menu item before then does nothing.
                    R.id.save -> image?.let { saveOrSet(it, true) }
                    R.id.set -> image?.let { saveOrSet(it, false) }
                }
            }
        })
    }

    fun Inits() {
        swipes.setRefreshing(true)
        // The activity must be started with the "link" and "name" extras, because both are
        // assigned to non-null String fields.
        link = intent.getStringExtra("link")
        name = intent.getStringExtra("name")
        // Turns a thumbnail address into the full-size one. For example, ".../thumbs/a.jpg"
        // becomes ".../a.jpg".
        url = link.replace("/thumbs", "")
        loadWallpaper()
    }

    // Sends a HEAD request and reports whether the resource answers with 200
    fun exists(URLName: String): Boolean
    {
        var found = false
        try {
            // This setting is static, so it applies to every HttpURLConnection created afterwards.
            // Because redirects are not followed, a redirect answer does not count as found.
            HttpURLConnection.setFollowRedirects(false)
            val con = URL(URLName).openConnection() as HttpURLConnection
            con.requestMethod = "HEAD"
            // Reading responseCode is what sends the request. Any exception leaves found false, so
            // a network error is treated the same as a missing file.
            found = (con.responseCode == HttpURLConnection.HTTP_OK)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return found
    }

    fun loadWallpaper() {
        swipes.setRefreshing(true)
        observable = Observable.create(object : Observable.OnSubscribe<String> {
            override fun call(subscriber: Subscriber<in String>) {
                // Fall back to the PNG variant when the JPG is not available
                if(exists(url)){
                    url = url.replace("/thumbs", "")
                }else{
                    // Every ".jpg" in the address is replaced. For example, ".../a.jpg" becomes
                    // ".../a.png" when the HEAD check fails.
                    url = url.replace(".jpg", ".png").replace("/thumbs", "")
                }
                try {
                    val options = BitmapFactory.Options()
                    options.inScaled = false
                    options.inDither = false
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val imageurl: URL = URL(url)
                    // A network error, or a stream that does not decode, goes to onError, which
                    // shows it.
                    image = imageurl.openConnection().inputStream.use { BitmapFactory.decodeStream(it) } ?: throw IOException(url)
                    // The emitted text is never read. It only signals onNext to load the same url
                    // into wally with Picasso.
                    subscriber.onNext("braaah")
                } catch (e: Exception) {
                    subscriber.onError(e)
                    return
                }
                subscriber.onCompleted()
            }
        })
        // This is reached once the image has loaded; the Palette step still checks for null.
        observable!!.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String>() {
            override fun onCompleted() {
                swipes.setRefreshing(false)
                wally.setImageBitmap(image)
                // window.statusBarColor exists only from Lollipop on. Palette.generate works
                // asynchronously and calls the listener back when it is done.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && image != null) {
                    Palette.from(image).generate(object : Palette.PaletteAsyncListener {
                        override fun onGenerated(palette: Palette?) {
                            // When the image has no vibrant swatch, the status bar keeps its theme
                            // color.
                            var textSwatch = palette!!.vibrantSwatch
                            if (null != textSwatch) {
                                window.statusBarColor = textSwatch.rgb
                            }
                        }
                    })
                }
            }

            override fun onError(e: Throwable) {
                swipes.setRefreshing(false)
                Toast.makeText(this@ShowGlass, "" + e.message, Toast.LENGTH_LONG).show()
            }

            override fun onNext(response: String) {
                swipes.setRefreshing(true)
                Picasso.with(this@ShowGlass).load(url).into(wally);
                swipes.setRefreshing(false)
            }
        })
    }

    fun saveOrSet(wallmap: Bitmap, keeper: Boolean) {
        swipes.setRefreshing(true)
        observable = Observable.create(object : Observable.OnSubscribe<String> {
            override fun call(subscriber: Subscriber<in String>) {
                if (keeper) {
                    SaveImage(wallmap, name)
                } else {
                    val wallpaperManager = WallpaperManager.getInstance(this@ShowGlass)
                    val displayMetrics = this@ShowGlass.resources.displayMetrics
                    // The target frame is twice the screen height wide and one screen height tall.
                    // On a 1920-pixel-high screen that is 3840x1920.
                    val wallpaperSize = Bounds(displayMetrics.heightPixels * 2.0, displayMetrics.heightPixels.toDouble())
                    val imageSize = Bounds(wallmap.width.toDouble(), wallmap.height.toDouble())
                    // For example, a 1080x1920 image gives a width ratio of 3840/1080 ≈ 3.56 and a
                    // height ratio of 1920/1920 = 1. The smaller ratio, 1, is used, so the image
                    // stays at 1080x1920.
                    val bounds = getScaledBounds(imageSize, wallpaperSize)
                    // toInt drops any fraction, so the scaled size can be up to one pixel smaller
                    // than the computed bounds. Passing false turns off filtering during scaling.
                    val scaled = Bitmap.createScaledBitmap(wallmap, bounds.m_width.toInt(), bounds.m_height.toInt(), false)
                    wallpaperManager.setBitmap(scaled)
                }
                // onNext is only reached if save or set returns normally. A failure goes to onError
                // below, which stops the spinner and shows the message.
                subscriber.onNext("finish")
                subscriber.onCompleted()
            }
        })
        observable!!.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String>() {
            override fun onCompleted() {
                // onCompleted runs only after the save or set has succeeded, and keeper decides
                // which message is shown.
                swipes.setRefreshing(false)
                if (keeper) {
                    snackUp(getString(R.string.saved))
                } else {
                    snackUp(getString(R.string.done))
                }
            }

            override fun onError(e: Throwable) {
                swipes.setRefreshing(false)
                Toast.makeText(this@ShowGlass, "" + e.message, Toast.LENGTH_LONG).show()
            }

            override fun onNext(response: String) {
            }
        })
    }

    /**
     * This runs on the io thread from saveOrSet and needs the WRITE_EXTERNAL_STORAGE permission
     * that AskPermission requests.
     */
    private fun SaveImage(savemap: Bitmap, filename: String) {
        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File(root + "/minimal")
        myDir.mkdirs()
        // Only spaces are removed from the name. For example, "Blue Sky" is saved as
        // minimal/BlueSky.jpg, and any other characters are kept.
        val noSpaces = filename.replace(" ", "")
        val fname = noSpaces + ".jpg"
        val file = File(myDir, fname)
        // A file with the same name is deleted first, so saving again replaces the earlier copy.
        if (file.exists()) {
            file.delete()
        }
        try {
            FileOutputStream(file).use { out ->
                // Quality 100 is the highest JPEG setting. If the stream cannot be opened or
                // written, the error is printed and passed on, so the caller reports it.
                savemap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    // Fits the image inside the boundary while keeping its aspect ratio
    private fun getScaledBounds(imageSize: Bounds, boundary: Bounds): Bounds {
        // The ratios are exact: fitting 1000x500 into 3840x1920 gives 3.84, so 3840x1920.
        val widthRatio = boundary.m_width / imageSize.m_width
        val heightRatio = boundary.m_height / imageSize.m_height
        // Taking the smaller ratio makes the result fit inside both dimensions. The longer side of
        // the boundary is left partly unfilled.
        val ratio = Math.min(widthRatio, heightRatio)
        return Bounds(imageSize.m_width * ratio, imageSize.m_height * ratio)
    }

    fun snackUp(message: String) {
        // The snackbar is anchored to the constantine view and uses a green background.
        val snacks = Snackbar.make(constantine, message, Snackbar.LENGTH_LONG)
        snacks.view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
        snacks.show()
    }

    fun AskPermission() {
        // The request runs once in onCreate. The result callback is empty, so granting or denying
        // the permission changes nothing here.
        PermissionManager.Builder()
                .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE)
                .askAgain(true)
                .askAgainCallback(object : AskAgainCallback {
                    override fun showRequestPermission(response: AskAgainCallback.UserResponse?) {
                        showDialog()
                    }
                })
                .callback(object : FullCallback {
                    override fun result(permissionsGranted: ArrayList<PermissionEnum>?,
                                        permissionsDenied: ArrayList<PermissionEnum>?,
                                        permissionsDeniedForever: ArrayList<PermissionEnum>?,
                                        permissionsAsked: ArrayList<PermissionEnum>?) {
                    }

                })
                .ask(this);
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Hands the system's answer to PermissionManager, which matches it against the request
        // made in AskPermission.
        PermissionManager.handleResult(this@ShowGlass, requestCode, permissions, grantResults);
    }

    fun showDialog() {
        // Because the dialog is not cancelable, only one of its two buttons can close it. Neither
        // button does anything beyond closing the dialog.
        AlertDialog.Builder(this)
                .setTitle(R.string.permissionTitle)
                .setMessage(R.string.permissionMessage)
                .setPositiveButton(R.string.permissionPositive, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                    }

                })
                .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                    }

                })
                .setCancelable(false)
                .show()
    }
}
