package com.galnodor.adapter.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.adapter.ItemClickListener;
import com.galnodor.models.Service;
import com.galnodor.passageiro.debug.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * One ViewPager2 page per service: name, description and price. Tapping a page reports the
 * service to the listener.
 */
public class ServicesPagerAdapter extends RecyclerView.Adapter<ServicesPagerAdapter.ServiceHolder> {

    private final ItemClickListener<Service> listener;
    private final ArrayList<Service> services = new ArrayList<>();

    public ServicesPagerAdapter(ItemClickListener<Service> listener) {
        this.listener = listener;
    }

    public void setServices(ArrayList<Service> services) {
        this.services.clear();
        if (services != null) {
            this.services.addAll(services);
        }
        notifyDataSetChanged();
    }

    public int getServiceCount() {
        return services.size();
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @NonNull
    @Override
    public ServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_page, parent, false);
        return new ServiceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceHolder holder, int position) {
        Service service = services.get(position);
        holder.name.setText(service.getName());
        String description = service.getDescription();
        holder.description.setText(description);
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // Manual services get no price from the estimate.
        if (service.isManual()) {
            holder.price.setVisibility(View.GONE);
        } else {
            holder.price.setText(Currency.getInstance(new Locale("pt", "BR")).getSymbol()
                    + new DecimalFormat("0.00").format(service.getPrice()));
            holder.price.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(v -> listener.onItemClick(service));
    }

    static class ServiceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView description;
        final TextView price;

        ServiceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.request_service_name);
            description = itemView.findViewById(R.id.request_service_description);
            price = itemView.findViewById(R.id.request_service_price);
        }
    }
}
