/*
 * Shows numbered wallpaper thumbnails in a two-column grid, counting down from 1330. onCreate
 * calls Genesis, which builds the first twenty rows on an io thread and attaches a FreshAdapter on
 * the main thread. The scroll listener then calls Infinite, which appends further batches to that
 * same list until the count reaches 1. Both draw numbers from the shared count through nextNumber,
 * and Infinite depends on the list and wallie that Genesis sets. A tapped row calls back into
 * openWallpaper, which starts ShowGlass.
 */
package com.weltafen.minimal.Xtras

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.MenuItem
import android.widget.Toast

import com.weltafen.minimal.EndlessRecyclerOnScrollListener
import com.weltafen.minimal.MainActivity
import com.weltafen.minimal.R
import com.weltafen.minimal.ShowGlass

import java.util.ArrayList

import kotlinx.android.synthetic.main.fresh.*

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Lists wallpapers newest first in a two-column grid, loading up to twenty more each time the
 * scroll listener asks.
 */
class Fresh : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Replaced by each Genesis or Infinite call and subscribed to straight away.
     */
    private var observable: Observable<String>? = null
    var numero:ArrayList<String>? = null
    /**
     * This same instance is handed to FreshAdapter, so rows appended here by Infinite appear in
     * the grid after a notify.
     */
    var list:ArrayList<FreshModel>? = null
    /**
     * nextNumber decrements before reading, so the first number handed out is 1330, not 1331.
     */
    var count = 1331
    /**
     * Built inside Genesis's io work and attached to recyclerView only in its main-thread onNext.
     */
    var wallie: FreshAdapter? = null

    // Counts down and returns the next wallpaper number
    fun nextNumber():String {
        count--
        return "" + count
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView so the layout inflates with this theme.
        setTheme(R.style.App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fresh)

        numero = ArrayList<String>()
        toolbar.setTitle(getString(R.string.sortNew))
        setSupportActionBar(toolbar)
        // The up arrow shown here arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        Genesis()

        // Registered after Genesis, so more rows load only once the user scrolls near the end.
        recyclerView.addOnScrollListener(object : EndlessRecyclerOnScrollListener() {
            override fun onLoadMore() {
                // At count 1 the last number, 1, has already been used, so loading stops.
                if (count > 1) {
                    Infinite()
                }
            }
        })
    }

    override fun onRefresh() {
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home starts MainActivity and finishes this activity, rather than using up navigation.
        if (item!!.getItemId() == android.R.id.home) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    fun Genesis() {
        // The spinner stays on until onCompleted runs on the main thread.
        swipes.isRefreshing = true
        // The create block runs on an io thread when subscribed below, not at this line.
        observable = Observable.create { subscriber: Subscriber<in String> ->
            list = ArrayList<FreshModel>()
            // Twenty numbers from count 1331 give "Minimal 1330" down to "Minimal 1311" and leave
            // count at 1311.
            for (i in 0..19) {
                val number = nextNumber()
                // The thumbnail's file name is "a" followed by the number, such as a1330.
                val wall = "a$number"
                val title = "Minimal $number"
                val wallLink = "https://cdn.example/thumbs/$wall.jpg"
                list!!.add(FreshModel(wallLink, title))
            }
            // The activity is passed as both the Context and the Fresh, so rows can call
            // openWallpaper.
            wallie = FreshAdapter(this, list!!, this)
            // The empty string is ignored; onNext only signals that the list and adapter are
            // ready.
            subscriber.onNext("")
            subscriber.onCompleted()
        }

        observable!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object  :Subscriber<String>(){
                    override fun onCompleted() {
                        swipes.isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        // With a null message the string concatenation shows the text "null".
                        Toast.makeText(this@Fresh,""+e.message,Toast.LENGTH_LONG).show()
                    }

                    override fun onNext(response: String) {
                        // Views are touched only here on the main thread; the 2 sets the number of
                        // grid columns.
                        recyclerView.layoutManager = GridLayoutManager(this@Fresh,2)
                        recyclerView.adapter = wallie
                        wallie!!.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Called from FreshAdapter rows; passes the row's link and name under the keys "link" and
     * "name".
     */
    fun openWallpaper(link:String,name:String){
        val intents = Intent(this,ShowGlass::class.java)
        intents.putExtra("link",link)
        intents.putExtra("name",name)
        startActivity(intents)
    }
    /**
     * Needs list and wallie from Genesis; called earlier, the !! checks throw.
     * Draws on an io thread and appends to the adapter's list on the main thread, stopping at 1.
     */
    fun Infinite() {
        swipes.isRefreshing = true
        // A local batch is filled off the main thread, and the shared list is touched only in
        // onNext.
        val batch = ArrayList<FreshModel>()
        observable = Observable.create { subscriber: Subscriber<in String> ->
            for (i in 0..minOf(19, count - 2)) {
                val number = nextNumber()
                val wall = "a$number"
                val title = "Minimal $number"
                val wallLink = "https://cdn.example/thumbs/$wall.jpg"
                batch.add(FreshModel(wallLink, title))
            }
            subscriber.onNext("")
            subscriber.onCompleted()
        }

        observable!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object  :Subscriber<String>(){
                    override fun onCompleted() {
                        swipes.isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        Toast.makeText(this@Fresh,""+e.message,Toast.LENGTH_LONG).show()
                    }

                    override fun onNext(response: String) {
                        // Rows go into the same list the adapter holds, so notifying is enough.
                        list!!.addAll(batch)
                        wallie!!.notifyDataSetChanged()
                    }
                })
    }
}
