/*
 * Keeps one controller per service class name and a list of the ones it built itself. until()
 * alternates idling the main looper, checking the condition and handing one recorded start to its
 * instance. destroy() ends only the services the pump built, leaving those passed to use() to the
 * test.
 */
package com.pelvemex.JWPodEN;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Delivers the services the app starts (startService, startForegroundService) under Robolectric,
 * which only records them: each started intent goes to one instance per service class, created on
 * first use as the system would, while main-looper work (broadcasts, AsyncTask results) runs.
 * Services a test built itself are handed in with use(). Shared by the tests.
 * Robolectric also lists each bindService intent as started; a bind never reaches onStartCommand on
 * a device, so the pump has the shadow's list of started services leave those out.
 */
final class ServicePump {
  /**
   * Keyed by the class name from the intent's component, and it also holds the controllers given
   * to use().
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Only the controllers the pump built, so destroy() leaves controllers given to use() alone.
   */
  private final List<ServiceController<? extends Service>> created = new ArrayList<>();
  /**
   * Shared by all services and pre-incremented, so the first delivery gets start id 1.
   */
  private int startId;

  ServicePump() {
    try {
      // Puts a copy of the shadow's private startedServices list in its place, keeping any entries
      // already recorded.
      Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
      Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
      field.setAccessible(true);
      field.set(shadow, new ArrayList<Object>((List<?>) field.get(shadow)) {
        @Override
        public boolean add(Object intent) {
          // Frame 1 is the direct caller of add, so an entry is dropped only when that caller is
          // named bindService.
          return !new Throwable().getStackTrace()[1].getMethodName().equals("bindService") && super.add(intent);
        }
      });
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Sends the intents started for this service's class to the given instance. */
  <T extends Service> T use(ServiceController<T> controller) {
    // Replaces any controller already held for that class.
    services.put(controller.get().getClass().getName(), controller);
    return controller.get();
  }

  /** Runs the main looper and delivers started services until the condition holds (10 s at most). */
  void until(BooleanSupplier condition) {
    // The condition is checked after every idle, so one that already holds returns without a
    // delivery.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // Takes the next recorded start off the list, so each one is delivered once.
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (next != null) {
        deliver(next);
      } else if (System.currentTimeMillis() > deadline) {
        // The timeout applies only when no start is pending, so pending starts are still delivered
        // after the deadline.
        fail("timed out waiting for the services");
      } else {
        try {
          // The short sleep lets background threads, such as downloads, move on before the next
          // check.
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  /** Destroys the services the pump created (ending IntentServices' worker threads). */
  void destroy() {
    for (ServiceController<? extends Service> controller : created) {
      controller.destroy();
    }
    created.clear();
    services.clear();
  }

  @SuppressWarnings("unchecked")
  private void deliver(Intent intent) {
    // Needs an intent with an explicit component, since the class name is read from it.
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      try {
        // Built with the first intent and created once, so later starts of the same class reuse
        // this instance.
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      services.put(name, controller);
      created.add(controller);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
  }
}
