package com.quaroza.mojatv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensStartWhoseDrawerShowsFiveGroups() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());

        Start start = Robolectric.buildActivity(Start.class, next).setup().get();
        ExpandableListView drawer = start.findViewById(R.id.navigation_drawer);
        assertEquals(5, drawer.getExpandableListAdapter().getGroupCount());
    }
}
