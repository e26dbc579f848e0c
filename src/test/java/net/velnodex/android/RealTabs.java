package net.velnodex.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's tab support: Robolectric's own shadows replace the tab host with an empty one, so these let the
 * framework's TabActivity run and start each tab's activity through Robolectric with Main as its parent.
 */
public class RealTabs {
    @Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivity {}
    @Implements(ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity {}
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class ChildActivities {
        /**
         * One controller per tab id, kept after switching away so a revisited tab resumes the same
         * instance.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
        @RealObject private LocalActivityManager real;
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            // Only a different tab pauses the current one; starting the current id again leaves it
            // running.
            if (current != null && !current.equals(id)) children.get(current).pause();
            ActivityController<? extends Activity> c = children.get(id);
            if (c == null) {
                Class<? extends Activity> cls;
                try {
                    cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    // Rethrown unchecked, as this override declares no checked exception.
                    throw new RuntimeException(e);
                }
                // The child gets the manager's parent, Main, so its getParent() answers as in a
                // real tab.
                c = Robolectric.buildActivity(cls, intent);
                ((ShadowActivity) Shadow.extract(c.get())).setParent(ReflectionHelpers.getField(real, "mParent"));
                // Same order as a new activity: create, start, postCreate, resume.
                c.create().start().postCreate(null).resume();
                children.put(id, c);
            } else if (!id.equals(current)) {
                c.resume();
            }
            current = id;
            // The tab host takes the child's window as the tab content.
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            return c == null ? null : c.get();
        }
    }
}
