/*
 * Base for DataAdapter implementations that keeps the registered DataSetObserver list and returns
 * null as the empty view, leaving getCount and getView to subclasses.
 */
package com.jaldarix.ludo.dataadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractDataAdapter implements DataAdapter {

  private List<DataSetObserver> observers;

  @Override
  public void registerObserver(final DataSetObserver observer) {
    // The list is created on the first registration, and unregistering before that does nothing. A
    // duplicate observer is stored twice, and each remove drops one copy.
    if (observers == null) {
      observers = new LinkedList<DataSetObserver>();
    }

    observers.add(observer);
  }

  @Override
  public void unregisterObserver(final DataSetObserver observer) {
    if (observers != null) {
      observers.remove(observer);
    }
  }

  @Override
  public View getEmptyView(final View convertView, final ViewGroup parent) {
    return null;
  }
}
