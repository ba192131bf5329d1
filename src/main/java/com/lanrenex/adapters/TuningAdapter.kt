/*
 * Lists tunings in a RecyclerView and reports taps back to its owner. Each row shows a tuning's
 * name, its notation frequencies joined by spaces, and its tuning text. Tapping anywhere in the
 * row's root layout passes that row's position to the TuningCommunicator given at construction.
 * The adapter keeps a reference to the list it receives, so that list's size and order decide what
 * is shown.
 */
package com.lanrenex.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.lanrenex.R
import com.lanrenex.logic.Tuning

class TuningAdapter(private val mItems: List<Tuning>, private val mTuningCommunicator: TuningCommunicator) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * The hosting screen implements this callback; position indexes the list passed to this
     * adapter.
     */
    interface TuningCommunicator {
        fun onTuningSelected(position: Int)
    }

    inner class TuningViewHolder(itemView: View) : ViewHolder(itemView) {

        private var mPosition: Int = 0
        private val mTuningName: TextView
        private val mTuningChords: TextView
        private val mTuningDescription: TextView
        private val mRoot: RelativeLayout

        init {
            mTuningName = itemView.findViewById<View>(R.id.tuningName) as TextView
            mTuningChords = itemView.findViewById<View>(R.id.tuningChords) as TextView
            mTuningDescription = itemView.findViewById<View>(R.id.tuningDescription) as TextView
            mRoot = itemView.findViewById<View>(R.id.root) as RelativeLayout
        }

        fun bind(tuning: Tuning, position: Int) {
            mPosition = position
            mTuningName.text = tuning.name
            // Each entry is turned into text with toString, and the entries are separated by one
            // space.
            val frequenciesString = TextUtils.join(" ", tuning.notationFrequencies)
            mTuningChords.text = frequenciesString
            mTuningDescription.text = tuning.tuning
            // Holders are reused for other rows, so the listener is replaced on every bind. The
            // lambda captures the position passed to this bind call.
            mRoot.setOnClickListener { mTuningCommunicator.onTuningSelected(position) }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tuning, parent, false)
        return TuningViewHolder(itemView)
    }

    /**
     * The cast holds because onCreateViewHolder only returns TuningViewHolder.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        (viewHolder as TuningViewHolder).bind(mItems[position], position)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }
}
