/*
 * Shows a fixed list of HowToTune entries in a RecyclerView, one inflated row per entry, filling
 * each row's number and text views from its entry.
 */
package com.lanrenex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanrenex.R
import com.lanrenex.util.HowToTune

class HowToTuneAdapter(private val mItems: List<HowToTune>) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Looks up its two text views once per inflated row, so rebinding while scrolling only sets
     * text.
     */
    inner class HowToTuneHolder(itemView: View) : ViewHolder(itemView) {

        private val mNumber: TextView
        private val mText: TextView

        init {
            mNumber = itemView.findViewById<View>(R.id.number) as TextView
            mText = itemView.findViewById<View>(R.id.text) as TextView
        }

        fun bind(howToTune: HowToTune) {
            mNumber.text = howToTune.number
            mText.text = howToTune.content
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_how_to_tune, parent, false)
        return HowToTuneHolder(itemView)
    }

    /**
     * The cast holds because onCreateViewHolder only creates HowToTuneHolder instances.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        (viewHolder as HowToTuneHolder).bind(mItems[position])
    }

    override fun getItemCount(): Int {
        return mItems.size
    }
}
