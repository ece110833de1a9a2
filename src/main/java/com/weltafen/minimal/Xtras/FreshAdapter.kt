/*
 * Turns each FreshModel into a grid_layout card. Each card loads its thumbnail with Glide, tints
 * its carbon view from Palette's dominant swatch, shows the title, and sends taps back to
 * Fresh.openWallpaper. lists is the list Fresh itself appends to, so getItemCount grows once Fresh
 * calls notifyDataSetChanged.
 */
package com.weltafen.minimal.Xtras

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.graphics.Palette
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.weltafen.minimal.R

import java.util.ArrayList

import kotlinx.android.synthetic.main.grid_layout.view.*

class FreshAdapter(var c: Context, var lists: ArrayList<FreshModel>,var fresh: Fresh) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with the parent but not attaching lets RecyclerView add the view while the
        // parent's layout params still apply.
        val v = LayoutInflater.from(c).inflate(R.layout.grid_layout, parent, false)
        return Item(v)
    }

    override fun getItemCount(): Int {
        // Reads the shared list, so the count includes rows appended by Fresh.Infinite.
        return lists.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because onCreateViewHolder returns only Item holders.
        val item = holder as Item
        val model = lists[position]
        item.bindData(model,fresh)
    }

    class Item(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Runs on every bind, so a recycled card gets a new image, title and click target each
         * time.
         */
        fun bindData(model: FreshModel,fresh: Fresh) {
            // Tied to the cover view: rebinding a recycled row cancels its earlier load.
            Glide.with(itemView.context)
                    .load(model.link)
                    .asBitmap()
                    .placeholder(R.drawable.place)
                    .into(object : BitmapImageViewTarget(itemView.cover) {
                        // The bitmap is set by hand here, and the palette is built from that same
                        // bitmap.
                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                            itemView.cover.setImageBitmap(resource)
                            // Tint the card with the image's dominant colour
                            Palette.from(resource).generate(object : Palette.PaletteAsyncListener {
                                override fun onGenerated(palette: Palette?) {
                                    // getDominantSwatch may return null; the card then gets the
                                    // layout's colour back, not one left from a recycled row.
                                    val textSwatch = palette!!.getDominantSwatch()
                                    if (textSwatch != null) {
                                        itemView.carbon.setBackgroundColor(textSwatch.getRgb())
                                    } else {
                                        itemView.carbon.setBackgroundResource(R.color.colorPrimary)
                                    }
                                }
                            })
                        }
                    })
            // The title appears at once, while the image and tint arrive later.
            itemView.title.text = model.name
            // The listener captures this model, and rebinding replaces it, so a recycled card
            // opens its current wallpaper.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                  fresh.openWallpaper(model.link,model.name)
                }
            })
        }
    }
}
