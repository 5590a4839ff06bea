/*
 * Plain RecyclerView holder that keeps the item view and adds nothing.
 */
package com.raltefen.parchemobile.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {

  public ItemViewHolder(View itemView) {
    super(itemView);
  }
}
