/*
 * Gives every podcast screen the same start-up. onCreate applies the app theme, lets the subclass
 * set its layout, and then installs the toolbar, showing an Up arrow when the subclass says its
 * parent is reachable. onPostCreate then reports that no toolbar swatch is known and signals that
 * ads may load. The Up item finds the parent through the subclass's parent class names and the P_
 * naming rule, and reopens that parent with the screens above it cleared.
 */
package com.pelvemex.JWPodEN;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens: theme, content view, toolbar with title and Up, the options menu
 * they return through, and the hooks the screens fill in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen it can go up to. */
	public static class ParentChecker {
		/** The parent is reachable only under the material theme, and only for a screen that has one. */
		public boolean isReachable(AndromoActivity activity, String theme) {
			// Any other theme string, null included, gives false.
			return "material".equals(theme) && activity.getParentClassName() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** -1 for the background means no swatch; -1 for the text means the toolbar theme's colour. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	/** Ads may be loaded now. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and before the layout is inflated, so every view
		// the subclass creates picks it up.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without R.id.toolbar, or a screen that turns the toolbar off, skips
		// setSupportActionBar. getSupportActionBar is dereferenced only after that call has run.
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Runs after the screen's onCreate, so its views are in place (an episode's controls are inflated by then). */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}

	/** The screen has inflated its own menu into menu; show says whether the menu is shown. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = getParentClassName();
		// Only the home (Up) item is handled here, and only when a parent is found. Any other
		// item, or Up on a screen with no parent, goes to the framework.
		if (item.getItemId() == android.R.id.home && parent != null) {
			Intent intent = new Intent().setClassName(this, parent);
			// CLEAR_TOP removes any screens above an existing parent instance, and SINGLE_TOP
			// delivers the intent to that instance rather than creating a new one. finish then
			// removes this screen as well.
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The parent screen's class name: the entry P of getParentClassNamesArray() this class is named P_..., or null. */
	public String getParentClassName() {
		String name = getClass().getName();
		// Full class names are compared, so entries must include the package. Example: this class
		// com.x.Foo_Detail and entry com.x.Foo match, because the name starts with com.x.Foo_. The
		// first matching entry wins, so the array's order decides between overlapping prefixes.
		for (String parent : getParentClassNamesArray()) {
			if (name.startsWith(parent + "_")) {
				return parent;
			}
		}
		return null;
	}
}
