/*
 * Drives the NotifyUtils helpers under Robolectric in two tests. The first feeds the collection,
 * range, comparison, coroutine-context and suppression helpers small literal inputs and checks the
 * exact results or exceptions. The second rewrites the package manager's activity records so that
 * the parent-activity helpers resolve up-navigation from manifest-style declarations.
 * declareParent must run before any activity is built, because the helpers read ActivityInfo when
 * they are called.
 */
package app.notify.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import builders.BuildableMap;
import builders.BuildableSet;

import com.example.notifysync.ui.AppForwardSettingsActivity;
import com.example.notifysync.ui.DailyReminderActivity;
import com.example.notifysync.ui.MainActivity;
import com.example.notifysync.ui.ToolEntryActivity;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyUtilsTest {

    /**
     * Builds an empty BuildableMap whose length is forced to the given value, so finishMap and
     * finishSet treat it as empty (0) or non-empty without any real entries.
     */
    private static BuildableMap map(int length) {
        BuildableMap map = new BuildableMap();
        map.setLength(length);
        return map;
    }

    @Test
    public void collectionRangeAndContextHelpersBehaveAsWritten() {
        // finishMap/finishSet make the builder read-only and give the shared empty instance when empty.
        BuildableMap full = map(2), empty = map(0), child = map(1);
        // A non-empty builder comes back as itself. The second call then throws because the first
        // call left the builder read-only.
        assertSame(full, NotifyUtils.finishMap(full));
        assertThrows(UnsupportedOperationException.class, () -> NotifyUtils.finishMap(full));
        // An empty builder is swapped for the shared EMPTY instance, yet the builder itself is
        // still marked read-only, as the next assertion checks.
        assertSame(BuildableMap.Companion.getEMPTY(), NotifyUtils.finishMap(empty));
        assertTrue(empty.isReadOnly());
        // Once a builder has a parent it cannot be finished on its own, and finishMap rejects it
        // with IllegalStateException.
        child.setParent(full);
        assertThrows(IllegalStateException.class, () -> NotifyUtils.finishMap(child));
        // finishSet applies the same rules through the set's backing map: a non-empty set is
        // returned and its backing map frozen, and an empty one yields BuildableSet's shared
        // EMPTY.
        BuildableSet set = new BuildableSet(map(1));
        assertSame(set, NotifyUtils.finishSet(set));
        assertTrue(set.getBacking().isReadOnly());
        assertSame(BuildableSet.Companion.getEMPTY(), NotifyUtils.finishSet(new BuildableSet(map(0))));

        // On null, requireSet reports the class's fully qualified name in its message.
        assertEquals("java.lang.String must be set",
                assertThrows(IllegalStateException.class, () -> NotifyUtils.requireSet(null, String.class)).getMessage());

        // Bounds are checked before order; an empty range is valid.
        NotifyUtils.checkRangeIndexes(2, 2, 3);
        // (-1, -2, 3) fails the bounds check first, so it raises IndexOutOfBoundsException even
        // though from > to. (3, 1, 4) is in bounds, so it reaches the order check, whose message
        // quotes both indexes.
        assertThrows(IndexOutOfBoundsException.class, () -> NotifyUtils.checkRangeIndexes(-1, -2, 3));
        assertEquals("fromIndex: 3 > toIndex: 1",
                assertThrows(IllegalArgumentException.class, () -> NotifyUtils.checkRangeIndexes(3, 1, 4)).getMessage());

        // null sorts before any non-null value, and the reversed call gives 1. Two non-null values
        // use their natural order, so "a" against "b" is negative.
        assertEquals(-1, NotifyUtils.compareNullable(null, "a"));
        assertEquals(1, NotifyUtils.compareNullable("a", null));
        assertTrue(NotifyUtils.compareNullable("a", "b") < 0);

        // The range is half-open [1, 3), so indexes 1 and 2 become null and index 3 keeps 4.
        Object[] values = {1, 2, 3, 4};
        NotifyUtils.clearRange(values, 1, 3);
        assertArrayEquals(new Object[] {1, null, null, 4}, values);

        // Removing an element's own key leaves EmptyCoroutineContext. Removing an absent key
        // returns the element itself, and looking that key up gives null.
        CoroutineName name = new CoroutineName("sync");
        assertSame(EmptyCoroutineContext.INSTANCE, NotifyUtils.minusElementKey(name, CoroutineName.Key));
        assertSame(name, NotifyUtils.minusElementKey(name, Job.Key));
        assertNull(NotifyUtils.getByKey(name, Job.Key));
        // Combining two elements gives a context that holds both. Dropping the name leaves just
        // the IO dispatcher, and adding the empty context returns the very same object.
        CoroutineContext both = NotifyUtils.elementPlus(name, Dispatchers.getIO());
        assertSame(name, both.get(CoroutineName.Key));
        assertSame(Dispatchers.getIO(), both.minusKey(CoroutineName.Key));
        assertSame(both, NotifyUtils.contextPlus(both, EmptyCoroutineContext.INSTANCE));

        // A throwable does not suppress itself.
        Throwable main = new IllegalStateException("main");
        Throwable other = new RuntimeException("other");
        // Passing main as its own suppressed exception is skipped without error, unlike plain
        // Throwable.addSuppressed, which throws IllegalArgumentException. So only other ends up in
        // the list.
        NotifyUtils.addSuppressedCompat(main, main);
        NotifyUtils.addSuppressedCompat(main, other);
        assertArrayEquals(new Throwable[] {other}, main.getSuppressed());
    }

    /**
     * Overwrites an activity's package-manager record with a parent given either as the
     * parentActivityName attribute or as the support meta-data entry. Passing null for one leaves
     * only the other in effect.
     */
    private static void declareParent(Class<?> activity, String attribute, String metaData) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, activity), 0);
        info.parentActivityName = attribute;
        info.metaData = new Bundle();
        info.metaData.putString("android.support.PARENT_ACTIVITY", metaData);
        // addOrUpdateActivity replaces the registered entry, so later getActivityInfo calls made
        // by the helpers see these values.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    @Test
    public void parentActivityHelpersFollowTheManifestDeclarations() throws Exception {
        String pkg = "com.example.notifysync";
        // The three declarations cover each lookup path: an absolute attribute, a relative
        // meta-data name of a registered activity, and a relative meta-data name of an activity
        // that is not registered.
        declareParent(ToolEntryActivity.class, pkg + ".ui.MainActivity", null);
        declareParent(DailyReminderActivity.class, null, ".ui.ToolEntryActivity");
        declareParent(AppForwardSettingsActivity.class, null, ".ui.Missing");

        // The attribute holds a full class name, which comes back unchanged as the class of the
        // intent's component.
        Activity tools = Robolectric.buildActivity(ToolEntryActivity.class).get();
        assertEquals(pkg + ".ui.MainActivity", NotifyUtils.findParentActivityIntent(tools).getComponent().getClassName());

        // The meta-data name is relative; a parent with its own parent gets a plain intent.
        Activity reminders = Robolectric.buildActivity(DailyReminderActivity.class).get();
        // The leading dot is resolved against the package, turning ".ui.ToolEntryActivity" into
        // com.example.notifysync.ui.ToolEntryActivity.
        Intent up = NotifyUtils.findParentActivityIntent(reminders);
        assertEquals(new ComponentName(pkg, pkg + ".ui.ToolEntryActivity"), up.getComponent());
        assertNull(up.getAction());
        // A parent without a parent is started as a task root.
        Intent root = NotifyUtils.getParentActivityIntent(reminders, up.getComponent());
        assertEquals(Intent.ACTION_MAIN, root.getAction());
        assertEquals(pkg + ".ui.MainActivity", root.getComponent().getClassName());

        // A declared parent that is not registered, and an activity with no declaration at all,
        // both give null. Only getParentActivityName on an unregistered component throws
        // NameNotFoundException.
        assertNull(NotifyUtils.findParentActivityIntent(Robolectric.buildActivity(AppForwardSettingsActivity.class).get()));
        assertNull(NotifyUtils.findParentActivityIntent(Robolectric.buildActivity(MainActivity.class).get()));
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> NotifyUtils.getParentActivityName(reminders, new ComponentName(pkg, pkg + ".ui.Missing")));
    }
}
