/*
 * Sets up a list screen the way the app runs it and gives tests short ways to work it. The
 * constructor fixes the order: podcast server up, storage mounted, every media source playable,
 * the static playlist cleared, caches registered, then the cache service and, after it, the
 * player, so that the player's bind to the cache on creation finds an answer. It also records the
 * screen's PlaylistManager broadcasts by their last name segment. open builds the screen and waits
 * until the list has rows; the row and menu helpers lay the list out so view holders exist.
 * destroy ends the pump, then the services newest first, then the recorder.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens a list screen as the launcher does, with the podcast server up and the player and cache
 * services bound and run by a ServicePump; then works the screen through its rows, menus and bar.
 * Shared by the list-screen tests.
 */
final class ListScreenRig<T extends Activity> {
  static final String P = "com.pelvemex.JWPodEN.";

  final Application app = RuntimeEnvironment.getApplication();
  final ServicePump pump = new ServicePump();
  /**
   * Last dotted segment of each PlaylistManager broadcast, such as "PLAYLIST_LOADED", in arrival
   * order.
   */
  final List<String> broadcasts = new ArrayList<>();
  final AudioService player;
  final AudioCacheService cache;
  private final Class<T> screenClass;
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
  };
  /**
   * Newest first, since bind inserts at index 0, so destroy ends the player before the cache.
   */
  private final List<ServiceController<?>> services = new ArrayList<>();
  ActivityController<T> controller;
  T screen;

  ListScreenRig(Class<T> screenClass) throws IOException {
    this.screenClass = screenClass;
    PodcastServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source becomes a 10000 ms clip with no preparation delay, so no URL has to be
    // registered one by one.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    // Clears the static playlist so none is carried over from an earlier test.
    AudioService.loadedPlaylist = null;
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache(screenClass.getSimpleName() + "_cache.dat", null);
    cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    // The player binds the cache when it is created, with an intent of no action.
    bind(cache, new Intent(app, AudioCacheService.class));
    // Created only after both cache answers are set, since the player binds the cache when it is
    // created.
    player = bind(AudioService.class, P + "audio.action.START");
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
      // Action names are built from the screen's simple class name, e.g.
      // "com.pelvemex.JWPodEN.<Screen>.PlaylistManager.broadcast.PLAYLIST_LOADED".
      filter.addAction(P + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_" + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  /** Creates the service, runs its starts through the pump and answers bindService(action) with its binder. */
  private <S extends Service> S bind(Class<S> serviceClass, String action) {
    ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
    services.add(0, controller);
    return bind(pump.use(controller), new Intent(action, null, app, serviceClass));
  }

  private <S extends Service> S bind(S service, Intent intent) {
    // The answer is keyed to this intent, which is why the cache is registered once per intent it
    // is bound with.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, service.getClass()), service.onBind(intent));
    return service;
  }

  String episode(int number) {
    return PodcastServer.BASE + screenClass.getSimpleName() + "/episode" + number + ".wav";
  }

  /** Opens the screen (with the extras of intent, if any) and waits for its episode rows. */
  T open(Intent intent) {
    // setClass points any given intent at the screen class while keeping its extras.
    Intent start = (intent != null ? intent : new Intent()).setClass(app, screenClass);
    controller = Robolectric.buildActivity(screenClass, start).setup();
    screen = controller.get();
    // The rows appear only once the screen has read its feed, so open returns with the list
    // filled.
    until(() -> rows() > 0);
    return screen;
  }

  void close() {
    controller.pause().stop().destroy();
  }

  void until(BooleanSupplier condition) {
    pump.until(condition);
  }

  RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  int rows() {
    // No adapter yet counts as no rows.
    return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
  }

  View row(int index) {
    RecyclerView list = list();
    // A fixed 480 by 1600 exact measure and layout make RecyclerView create view holders; without
    // it findViewHolderForAdapterPosition returns null, as it does for rows that don't fit.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  String rowText(int index, int id) {
    return ((TextView) row(index).findViewById(id)).getText().toString();
  }

  /** The item of the given context-menu group in the row's menu, or null when the menu has none. */
  MenuItem rowAction(int index, int group) {
    // Builds the row's context menu and returns the first item in the group, or null.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  void select(int index, int group) {
    MenuItem item = rowAction(index, group);
    assertNotNull("row menu offers group " + group, item);
    screen.onContextItemSelected(item);
  }

  MenuItem option(int id) {
    // Runs pending main-looper work first so the toolbar menu is built and current.
    shadowOf(Looper.getMainLooper()).idle();
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  void choose(int id) {
    screen.onOptionsItemSelected(option(id));
  }

  void tap(int id) {
    screen.findViewById(id).performClick();
  }

  Intent nextStarted() {
    return shadowOf(screen).getNextStartedActivity();
  }

  /** Ends the pump's services and the rig's own (last created, first destroyed). */
  void destroy() {
    // The pump's services go first, then the rig's own, then the broadcast recorder.
    pump.destroy();
    for (ServiceController<?> service : services) {
      service.destroy();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }
}
