/*
 * Test-side setup for the host. Sound data sources are registered by resource URI, and the two
 * empty shadow classes are listed in @Config by the activity tests and StartApp.
 */
package com.norriren.calculatorlite;

import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, shared by the tests and the start command: its media
 * stand-in learns the sounds in res/raw, and TabHost runs its own code (Robolectric's shadow
 * adds no tabs).
 */
public final class Host {
    private Host() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    static void knowSounds() {
        String base = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        for (int sound : new int[]{R.raw.click, R.raw.error}) {
            // MediaInfo(50, 0) gives each sound a 50 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + sound), new ShadowMediaPlayer.MediaInfo(50, 0));
        }
    }
}
