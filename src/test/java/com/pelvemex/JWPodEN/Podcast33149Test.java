package com.pelvemex.JWPodEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast33149Test extends ListScreenTest<Podcast33149> {
  @Override
  Class<Podcast33149> screenClass() {
    return Podcast33149.class;
  }

  @Override
  Class<?> episodeScreenClass() {
    return Podcast33149_Episode.class;
  }

  @Override
  String firstTitle() {
    return "Stories for the road";
  }

  @Override
  String screenTitle() {
    return "Podcast 33149";
  }

  @Test
  public void trackInfoShowsTheEpisodesTagsThroughTheHelpers() {
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(rig.episode(2), new HashMap<>()),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night crew");
    Podcast33149 screen = rig.open(null);
    // Context group 6, the track info of the row, as the screen's flow handles it.
    screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 1, 0, "Track info"));
    rig.until(() -> screen.showingTrackInfo);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("A night at the station", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Night crew", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
  }
}
