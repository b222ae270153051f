/*
 * Wraps the drawer layout, whose root is itself the DrawerLayout, together with its one required
 * NavigationView child. inflate builds the tree and passes it to bind. bind casts the root and
 * then looks up the navigation view, throwing a NullPointerException that names the id if it is
 * absent.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;

public final class DrawerActivityBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView drawerNavigationView;

  private DrawerActivityBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull NavigationView drawerNavigationView) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.drawerNavigationView = drawerNavigationView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens through addView below, so a non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.drawer_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerActivityBinding bind(@NonNull View rootView) {
    // Both casts run before any lookup, so a root that is not a DrawerLayout fails with
    // ClassCastException first; rootView_ and drawerLayout end up as the same object.
    DrawerLayout rootView_ = (DrawerLayout) rootView;
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    int id = R.id.drawer_navigationView;
    // findChildViewById searches below the root and not the root itself, which is why the drawer
    // is taken by casting instead of a lookup.
    NavigationView drawerNavigationView = ViewBindings.findChildViewById(rootView, id);
    if (drawerNavigationView == null) {
      String missingId =
              rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new DrawerActivityBinding(rootView_, drawerLayout,
            drawerNavigationView);
  }
}
