/*
 * Shows a list of favorite places in a RecyclerView, inflating every row from one item layout.
 * onBindViewHolder reads the nullable Place at each position and decides its view type from
 * whether it is the last position. It binds the row and sends clicks to the shared
 * ItemClickListener. The last row, and any row whose address equals the "inform destiny later"
 * string, gets a bold address and the add-location icon.
 */
package com.galnodor.adapter

import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.common.hide
import com.galnodor.common.show
import com.galnodor.model.FavoritePlaces.Place
import com.galnodor.passageiro.debug.R

/**
 * The list is kept by reference, so getItemCount and the footer check read its size at the time of
 * each call.
 */
class FavoritesAdapter internal constructor(
    private var favorites: ArrayList<Place?>,
    private val itemClickListener: ItemClickListener<Place>) :
    RecyclerView.Adapter<FavoritesAdapter.PlaceViewHolder>() {
    enum class ViewType {
        ItemLast, ItemPlace
    }
    class PlaceViewHolder
        internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(place: Place, viewType: ViewType) {
            val address = itemView.findViewById<TextView>(R.id.address)
            address?.text = place.address

            val secondary = place.secondary
            // The secondary line is shown only when it is non-null and not blank, and hidden
            // otherwise, so a reused row does not keep the previous row's visibility.
            if (secondary != null && secondary.isNotBlank()) {
                itemView.findViewById<TextView>(R.id.secondary)?.text = place.secondary
                itemView.findViewById<TextView>(R.id.secondary)?.let { show(it) }
            } else {
                itemView.findViewById<TextView>(R.id.secondary)?.let { hide(it) }
            }

            // The "inform destiny later" entry is shown in bold with the add-location icon
            val iconRes: Int
            // With three items, position 2 is ItemLast, so it gets the bold style and the
            // add-location icon whatever its address.
            if (viewType == ViewType.ItemPlace && (place.address != itemView.resources.getString(R.string.activity_search_inform_destiny_later))) {
                address?.setTypeface(null, Typeface.NORMAL)
                iconRes = R.drawable.ic_star_with_circle
            } else {
                address?.setTypeface(null, Typeface.BOLD)
                iconRes = R.drawable.ic_shortcut_add_location
            }

            itemView.context?.let { context ->
                itemView.findViewById<ImageView>(R.id.icPlace).setImageDrawable(
                    ResourcesCompat.getDrawable(context.resources, iconRes, null)
                )
            }
        }
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val item: Place? = favorites.get(position)

        // A null entry is not bound and its click listener is cleared, so tapping that row reports
        // nothing.
        if (item != null) {
            holder.bind(item, getViewType(position))
            holder.itemView.setOnClickListener { itemClickListener.onItemClick(item) }
        } else {
            holder.itemView.setOnClickListener(null)
        }
    }

    /**
     * viewType is ignored because every row uses the same layout and the footer styling is decided
     * at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val layoutInflater = parent.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = layoutInflater.inflate(R.layout.item_place, parent, false)
        return PlaceViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return favorites.size
    }

    private fun getViewType(position: Int): ViewType {
        Log.d(TAG, "getItemViewType: ")
        return if (isFooterPosition(position)) ViewType.ItemLast else ViewType.ItemPlace
    }

    private fun isFooterPosition(position: Int): Boolean {
        Log.d(TAG, "isPositionFooter: ")
        // On an empty list this compares against -1, which no valid position matches.
        return position == favorites.size - 1
    }

    companion object {
        private const val TAG = "FavoritesAdapter"
    }
}
