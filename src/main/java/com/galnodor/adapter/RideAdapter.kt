package com.galnodor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Ride rows (date, origin, destination, price) and, while a page loads, a loading row at the end.
 */
class RideAdapter(private val listener: ItemClickListener<Ride>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<Ride>()
    private var loading = false

    class RideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.rideDate)
        val origin: TextView = view.findViewById(R.id.rideOrigin)
        val destination: TextView = view.findViewById(R.id.rideDestination)
        val price: TextView = view.findViewById(R.id.ridePrice)
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setItems(items: List<Ride>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun toggleLoading() {
        loading = !loading
        if (loading) notifyItemInserted(items.size) else notifyItemRemoved(items.size)
    }

    override fun getItemViewType(position: Int) = if (position == items.size) TYPE_LOADING else TYPE_RIDE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LOADING) {
            LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false))
        } else {
            RideViewHolder(inflater.inflate(R.layout.item_ride, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is RideViewHolder) return
        val ride = items[position]
        val context = holder.itemView.context
        holder.date.text = ride.createdAt?.let { DATE_FORMAT.format(it) } ?: ""
        holder.origin.text = ride.origin ?: ""
        holder.destination.text = ride.destiny ?: ""
        holder.price.text = ride.total?.let {
            context.getString(R.string.ride_price, it.toDouble())
        } ?: ride.estimatedPrice
        holder.itemView.setOnClickListener { listener.onItemClick(ride) }
    }

    override fun getItemCount() = items.size + if (loading) 1 else 0

    companion object {
        private const val TYPE_RIDE = 0
        private const val TYPE_LOADING = 1
        private val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
    }
}
