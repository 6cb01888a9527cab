package com.belmera.android.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import e.b.k.b;
import e.b.k.p;
import e.b.k.q;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary calls
 * to be used with AppCompat.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    public p delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().a();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().c();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    /**
     * The two delegate calls run before super.onCreate, ahead of PreferenceActivity's own setup.
     * Keep that order when adding code here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getDelegate().b();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().d();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // The casts to q in this class assume getDelegate returns a q. Any other delegate type
        // throws ClassCastException here and in onPostResume.
        super.onPostCreate(savedInstanceState);
        ((q) getDelegate()).i();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        q delegateImpl = (q) getDelegate();
        delegateImpl.n();
        b actionBar = delegateImpl.h;
        // This field can be null, so it is checked before use.
        if (actionBar != null) {
            actionBar.f(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    /**
     * The delegate is built on first use and then reused, so every override, including those
     * called before onCreate finishes, shares one instance. The null check is not synchronized, so
     * call this on the UI thread only.
     */
    public final p getDelegate() {
        if (delegate == null) {
            delegate = p.a(this, null);
        }
        return delegate;
    }
}
