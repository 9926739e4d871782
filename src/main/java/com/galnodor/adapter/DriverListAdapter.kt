/*
 * Shows a list of drivers, each row with a photo, name, model and plate, and a select button that
 * passes that driver to the ItemClickListener. A null list reports zero items. A null entry is
 * skipped, so nothing is bound for that row. Each bind first resets the photo to the default icon,
 * then loads the driver's URL if there is one.
 */
package com.galnodor.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galnodor.R.id as ViewIds
import com.galnodor.models.Driver
import com.galnodor.passageiro.debug.R

class DriverListAdapter(
    private val driverList: List<Driver?>?,
    private val itemClickListener: ItemClickListener<Driver>
) : RecyclerView.Adapter<DriverListAdapter.DriverViewHolder>() {

    private var context: Context? = null

    override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
        // A null list gives getItemCount of 0, so this guard covers only the empty case.
        if (driverList != null && driverList.isNotEmpty()) {
            driverList[position]?.let { holder.bind(it, itemClickListener) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.driver_item_list, parent, false)
        context = parent.context
        return DriverViewHolder(listItem)
    }

    override fun getItemCount(): Int =
        driverList?.size ?: 0

    class DriverViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Blank URL shows the default user icon
        private fun loadImage(url: String, context: Context) {
            // A blank URL loads the bundled icon directly. Any other URL is parsed and loaded,
            // with the same icon shown until it arrives.
            if (url.isBlank()) {
                Glide.with(context).load(R.drawable.icon_user_anominos)
                    .circleCrop()
                    .into(itemView.findViewById<ImageView>(ViewIds.imageDriver))
            } else {
                Glide.with(context).load(Uri.parse(url))
                    .circleCrop()
                    .placeholder(R.drawable.icon_user_anominos)
                    .into(itemView.findViewById<ImageView>(ViewIds.imageDriver))
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(driver: Driver, clickListener: ItemClickListener<Driver>) {

            itemView.apply {

                // Resets a recycled row's image so that a driver without a photoUrl does not show
                // the previous driver's photo.
                loadImage("", context)

                findViewById<TextView>(ViewIds.nameDriver).text = driver.name
                // For example, model "Sedan" and plate "XYZ0000" give "Sedan - XYZ0000". A null
                // value is printed as "null".
                findViewById<TextView>(ViewIds.modelDriver).text = "${driver.model} - ${driver.plate}"
                driver.photoUrl?.let { loadImage(it, context) }
                // The listener is replaced on each bind, so a click reports the driver currently
                // shown.
                findViewById<AppCompatImageButton>(ViewIds.selectDriver).setOnClickListener {
                    clickListener.onItemClick(driver)
                }

            }

        }

    }
}
