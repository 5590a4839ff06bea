/*
 * Shows the branches of one establishment as RecyclerView rows with name, address, short opening
 * hours and a logo. onCreateViewHolder inflates row_establishment and wraps it in an
 * EstablishmentViewHolder, which looks up its four child views once. onBindViewHolder casts the
 * holder back and passes it, with the branch at that position, to bindEstablishment. The
 * constructor keeps the given list itself and getItemCount reads its size on each call, so the
 * list must not be null.
 */
package com.raltefen.parchemobile.fragment.locations;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.squareup.picasso.Picasso;

import java.util.List;

class EstablishmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private List<EstablishmentPage.Branch> establishments;

	public EstablishmentAdapter(List<EstablishmentPage.Branch> establishments) {
		this.establishments = establishments;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createViewHolder(parent);
	}

	static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		View rowView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.row_establishment, parent, false);
		return new EstablishmentViewHolder(rowView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createViewHolder is the only place this adapter makes holders.
		EstablishmentViewHolder establishmentViewHolder = (EstablishmentViewHolder) holder;
		EstablishmentPage.Branch establishment = establishments.get(position);
		bindEstablishment(establishmentViewHolder, establishment);
	}

	@Override
	public int getItemCount() {
		return establishments.size();
	}

	/**
	 * Static, so it can bind any EstablishmentViewHolder without an adapter instance; Picasso
	 * takes its Context from the title view.
	 */
	static void bindEstablishment(EstablishmentViewHolder holder, EstablishmentPage.Branch branch) {
		holder.titleView.setText(branch.name);
		holder.addressView.setText(branch.address);
		holder.hoursView.setText(branch.opening_hours_short);

		String logo = branch.logo_url;
		// A null logo_url and an empty one both count as no logo, and the row shows the
		// pin_selected drawable instead.
		if (logo != null && logo.length() > 0) {
			Picasso.with(holder.titleView.getContext()).load(logo).into(holder.logoView);
		} else {
			// A load still running for the row's earlier branch would overwrite the pin.
			Picasso.with(holder.titleView.getContext()).cancelRequest(holder.logoView);
			holder.logoView.setImageResource(R.drawable.pin_selected);
		}
	}

	static class EstablishmentViewHolder extends RecyclerView.ViewHolder {

		public ImageView logoView;
		public TextView titleView;
		public TextView addressView;
		public TextView hoursView;

		public EstablishmentViewHolder(View v) {
			super(v);
			logoView = (ImageView) v.findViewById(R.id.row_establishment_logo);
			titleView = (TextView) v.findViewById(R.id.row_establishment_title);
			addressView = (TextView) v.findViewById(R.id.row_establishment_address);
			hoursView = (TextView) v.findViewById(R.id.row_establishment_opening_hours);
		}
	}
}
