/*
 * Adds AppCompat action bar and theming support to a framework PreferenceActivity. It routes
 * content view, menu, action bar and lifecycle calls to one AppCompatDelegate. The delegate is
 * created lazily on first use and then kept, so every override works with the same instance.
 * Subclasses reach the action bar through getSupportActionBar after onCreate, as AboutActivity
 * does.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
	private AppCompatDelegate mDelegate;

	@Override
	public void addContentView(final View view, final ViewGroup.LayoutParams params) {
		this.getDelegate().addContentView(view, params);
	}

	private AppCompatDelegate getDelegate() {
		if (this.mDelegate == null)
			this.mDelegate = AppCompatDelegate.create(this, null);
		return this.mDelegate;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return this.getDelegate().getMenuInflater();
	}

	public ActionBar getSupportActionBar() {
		return this.getDelegate().getSupportActionBar();
	}

	@Override
	public void invalidateOptionsMenu() {
		this.getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// installViewFactory and the delegate's onCreate run before super.onCreate because
		// AppCompat must install its view inflater factory before any views are created.
		this.getDelegate().installViewFactory();
		this.getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown and post-create events reach the delegate only after the framework has handled
		// them.
		this.getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		this.getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		// Forwarding the title keeps the AppCompat action bar text in step with setTitle calls on
		// the activity.
		this.getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(final int layoutResID) {
		// Every setContentView and addContentView overload goes through the delegate, which places
		// the content inside AppCompat's decor beneath its action bar.
		this.getDelegate().setContentView(layoutResID);
	}

	public void setSupportActionBar(final Toolbar toolbar) {
		this.getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public void setContentView(final View view) {
		this.getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(final View view, final ViewGroup.LayoutParams params) {
		this.getDelegate().setContentView(view, params);
	}
}
