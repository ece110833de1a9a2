package com.weltafen.minimal

import android.content.Context
import android.support.v7.graphics.Palette
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.BitmapImageViewTarget

import android.graphics.Bitmap

import kotlinx.android.synthetic.main.grid_layout.view.*

class WallAdapter(var c: Context, var lists: ArrayList<WallModel>, var mainActivity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Inflating with attachToRoot false leaves adding the view to its parent for RecyclerView to
    // do.
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        val v = LayoutInflater.from(c).inflate(R.layout.grid_layout, parent, false)
        return Item(v)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        var item = holder as Item
        val model = lists[position]
        item.bindData(model, mainActivity)
    }

    class Item(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(model: WallModel, mainActivity: MainActivity) {
            // The target is tied to the cover view, so binding a recycled holder to a new position
            // cancels its earlier request and shows the placeholder until the new bitmap arrives.
            Glide.with(itemView.context).load(model.link).asBitmap().placeholder(R.drawable.place).into(object : BitmapImageViewTarget(itemView.cover) {
                override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                    itemView.cover.setImageBitmap(resource)
                    Palette.from(resource).generate(object : Palette.PaletteAsyncListener {
                        override fun onGenerated(palette: Palette?) {
                            // The dominant swatch, not the vibrant one, is used here so the
                            // caption strip matches the thumbnail's main color. If no swatch is
                            // found, the layout's color comes back.
                            var textSwatch = palette!!.dominantSwatch
                            if (null != textSwatch) {
                                itemView.carbon.setBackgroundColor(textSwatch.rgb)
                            } else {
                                itemView.carbon.setBackgroundResource(R.color.colorPrimary)
                            }
                        }
                    })
                }
            })
            itemView.title.setText(model.name)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The thumbnail link is passed as-is. The detail screen derives the full-size
                    // address from it.
                    mainActivity.openWallpaper(model.link, model.name)
                }

            })
        }
    }
}
