/*
 * Contract for a source of item views: an item count, a view per position with an optional view to
 * reuse, an optional empty-state view, and DataSetObserver registration.
 */
package com.jaldarix.ludo.dataadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface DataAdapter {
  public int getCount();

  public View getView(final int position, final View convertView, final ViewGroup parent);

  public View getEmptyView(final View convertView, final ViewGroup parent);

  public void registerObserver(DataSetObserver observer);

  public void unregisterObserver(DataSetObserver observer);
}
