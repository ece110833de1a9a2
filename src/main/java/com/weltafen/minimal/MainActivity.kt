/*
 * Shows a two-column grid of wallpaper thumbnails whose numbers are drawn at random, without
 * repeats, from 0 to 1130 and recorded in numero. Genesis builds the first list and adapter on an
 * io thread and attaches them on the main thread. The scroll listener then calls Infinite, which
 * appends further batches to that same list, so all three share list, wallie and numero. The swipe
 * indicator is shown while a batch is drawn. A floating menu opens Fresh, shares text or shows a
 * rating dialog, and storage write permission is requested on create.
 */
package com.weltafen.minimal

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.widget.Toast

import com.google.android.gms.ads.InterstitialAd
import com.weltafen.minimal.Xtras.Fresh

import hotchemi.android.rate.AppRate

import java.util.ArrayList
import java.util.Random

import kotlinx.android.synthetic.main.activity_main.*

import rebus.permissionutils.AskAgainCallback
import rebus.permissionutils.FullCallback
import rebus.permissionutils.PermissionEnum
import rebus.permissionutils.PermissionManager

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The list is filled with 20 entries on create and extended by up to 20 whenever scrolling nears
 * the end.
 */
class MainActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Built in Genesis over the same list that Infinite appends to, so notifyDataSetChanged after
     * addAll is enough to show new entries.
     */
    var wallie: WallAdapter? = null
    var interstitial: InterstitialAd? = null
    var list: ArrayList<WallModel>? = null
    /**
     * Every value handed out by Randomizer, as decimal strings; its size is the number drawn so
     * far and is compared with 1131 to stop loading.
     */
    var numero: ArrayList<String>? = null


    /**
     * Reassigned by each Genesis or Infinite call and used only to subscribe right away.
     */
    private lateinit var observable:Observable<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before any view is inflated.
        this.setTheme(R.style.App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must exist before Genesis runs, because Randomizer dereferences it with !!.
        numero = ArrayList()

        toolbar.title = "Minimal Wallpapers"

        Genesis()
        AskPermission()

        // The menu item id picks one of three actions; other ids do nothing.
        fabs.addOnMenuItemClickListener { miniFab, label, itemId ->
            when (itemId) {
                R.id.fresh -> {
                    startActivity(Intent(this, Fresh::class.java))
                }
                R.id.share -> {
                    // The chooser lets the user pick the target app for a plain-text share whose
                    // subject and body come from string resources.
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    val shareBody = this.getString(R.string.share_text)
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.share_title))
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                    startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.share_medium)))
                }
                R.id.rate -> {
                    AppRate.with(applicationContext)
                            .showRateDialog(this)
                }
            }
        }

        // The listener calls onLoadMore when the last loaded item is within two positions of the
        // first visible one, then waits for the item count to grow before calling again.
        recyclerView.addOnScrollListener(object: EndlessRecyclerOnScrollListener(){
            override fun onLoadMore() {
                // Every drawn value is recorded in numero, so this stops loading once all 1131
                // values have been used.
                if(numero!!.size!=1131){
                    Infinite()
                }
            }

        })

        // Makes the rating dialog eligible after 3 launches with no install-day wait, and offers a
        // later button with a remind interval of 2.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor()

        // Shows the dialog only when the conditions above are met; the rate menu item shows it
        // unconditionally.
        AppRate.showRateDialogIfMeetsConditions(this)

    }

    /**
     * Draws until the value is not yet in numero, then records and returns it. For example, if "5"
     * is already used, a draw of 5 is rejected and the next unused draw, say 12, is added and
     * returned. With 1130 values used, each draw hits the one free value with a chance of 1 in
     * 1131.
     */
    fun Randomizer():String{
        while (true) {
            val digits = randomNumber()
            if(!numero!!.contains(digits)){
                numero!!.add(digits)
                return digits
            }
        }
    }

    fun randomNumber():String{
        // Returns 0 to 1130 as an unpadded decimal string, so 7 becomes "7".
        return "" + Random().nextInt(1131)
    }

    override fun onRefresh() {

    }


    /**
     * Requests storage write permission. Because askAgain is set, a denial leads to the
     * explanation dialog, and the final result callback takes no action.
     */
    fun AskPermission() {
        PermissionManager.Builder()
                .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE)
                .askAgain(true)
                .askAgainCallback(object : AskAgainCallback {
                    override fun showRequestPermission(response: AskAgainCallback.UserResponse?) {

                        showDialog()

                    }
                })
                .callback(object : FullCallback {
                    override fun result(permissionsGranted: ArrayList<PermissionEnum>?, permissionsDenied: ArrayList<PermissionEnum>?, permissionsDeniedForever: ArrayList<PermissionEnum>?, permissionsAsked: ArrayList<PermissionEnum>?) {
                    }

                })
                .ask(this@MainActivity)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Passes the result to PermissionManager so the callbacks set in AskPermission run.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Not cancelable, so the user must press one of the buttons, and either one only closes the
     * dialog.
     */
    fun showDialog(){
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

    fun Genesis(){
        swipes.isRefreshing = true
        // The body runs on the io thread, creating list and adapter there; views are touched only
        // in the subscriber on the main thread.
        observable = Observable.create(Observable.OnSubscribe<String>() {

                list = ArrayList<WallModel>()
                // pos runs from 0 to 19 and the loop breaks after adding at 19, giving exactly 20
                // entries.
                var pos = 0
                while (true) {
                    val value = Randomizer()
                    // Value 42 gives the image name a42 and the title "Minimal 42".
                    val final = "a$value"

                    val title = "Minimal $value"

                    val link = "https://images.example/thumbs/$final.jpg"
                    list!!.add(WallModel(link,title))
                    if (pos == 19) {
                        break
                    } else {
                        pos++
                    }
                }
                wallie = WallAdapter(this,list!!,this)
                // The empty string is only a signal; onNext ignores it.
                it.onNext("")
                it.onCompleted()

        })
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String>() {
            override fun onCompleted() {
                // Only completion clears the indicator; onError shows the message instead.
                swipes.isRefreshing = false
            }

            override fun onError(e: Throwable) {
                Toast.makeText(this@MainActivity,""+e.message,Toast.LENGTH_LONG).show()
            }

            override fun onNext(response: String) {
                // Two columns; the layout manager and adapter are attached once the first batch
                // exists.
                recyclerView.layoutManager = GridLayoutManager(this@MainActivity, 2)
                recyclerView.adapter = wallie
                wallie!!.notifyDataSetChanged()


            }

        })
    }

    fun openWallpaper(link:String,name:String){
        val intents = Intent(this, ShowGlass::class.java)
        // ShowGlass receives the entry under the keys "link" and "name".
        intents.putExtra("link",link)
        intents.putExtra("name",name)
        startActivity(intents)
    }

    /**
     * Draws the next entries on an io thread, then appends them to the list the adapter holds and
     * refreshes the adapter on the main thread.
     */
    fun Infinite(){
        swipes.isRefreshing = true
        // Local to this call: filled on the io thread and appended to list only in onNext, so the
        // adapter never sees a half-drawn batch.
        val batch = ArrayList<WallModel>()

        observable =  Observable.create(Observable.OnSubscribe<String>() {


                var pos = 0
                while (true) {
                    val value = Randomizer()
                    val final = "a$value"

                    val title = "Minimal $value"

                    val link = "https://images.example/thumbs/$final.jpg"
                    batch.add(WallModel(link,title))
                    // If numero holds 1125 values when the batch starts, its size reaches 1131 on
                    // the sixth draw at pos 5, so only 6 entries are emitted.
                    if (pos == 19 || numero!!.size == 1131) {
                        // Items are emitted only after all 20 are drawn, or the last unused value,
                        // so the adapter is notified once per batch.
                        it.onNext("")
                        it.onCompleted()
                        break
                    } else {
                        pos++
                    }
                }

        })

        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<String>() {
            override fun onCompleted() {
                swipes.isRefreshing = false

            }

            override fun onError(e: Throwable) {
                Toast.makeText(this@MainActivity,""+e.message,Toast.LENGTH_LONG).show()
            }

            override fun onNext(response: String) {
                // Appends to the same list object the adapter was built with.
                list!!.addAll(batch)
                wallie!!.notifyDataSetChanged()


            }

        })
    }

}
