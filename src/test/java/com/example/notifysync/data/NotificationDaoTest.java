/*
 * Checks the notification DAO against a fresh in-memory Room database for each test. Each test
 * inserts rows whose title encodes package and time, then reads them back through the LiveData
 * queries or the suspend calls. Suspend DAO methods are called from Java by passing a continuation
 * inside runBlocking. LiveData queries are read by observing them until Room delivers a first
 * value on the main looper. The rows mix local and remote notifications and connection logs across
 * devices, so each query or delete shows which of these it selects.
 */
package com.example.notifysync.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteConstraintException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.Room;

import com.example.notifysync.TestSupport;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** NotificationDao_Impl's queries and writes on a Room database in Robolectric's default SQLite. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDaoTest {
    private static final String NOTE = NotificationEntity.LOG_TYPE_NOTIFICATION;
    private static final String CONN = NotificationEntity.LOG_TYPE_CONNECTION;
    private AppDatabase db;
    private NotificationDao dao;

    @Before
    public void open() {
        // In memory, so each test starts empty and generated row ids start again at 1.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class).build();
        dao = db.notificationDao();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * runBlocking blocks the test thread until the suspend call finishes; the block gets the scope
     * and the continuation, and passes the continuation as the DAO method's last argument.
     */
    private static <T> T run(Function2<CoroutineScope, Continuation<? super T>, Object> block) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    private static NotificationEntity row(long id, String device, String pkg, long time, String type, boolean remote, long notifId) {
        // The title is package@time, which the assertions use to tell rows apart; id 0 lets Room
        // choose the id, and notifId is what getNotificationId returns.
        return new NotificationEntity(id, device, "", pkg, pkg + "@" + time, "", time, type, 0, false, remote, notifId);
    }

    private long insert(NotificationEntity e) throws Exception {
        return run((s, c) -> dao.insert(e, c));
    }

    /** The first value a fresh LiveData query delivers. */
    private static List<String> titles(LiveData<List<NotificationEntity>> data) throws Exception {
        // A no-op observer is enough to make the LiveData active, which is what starts Room's
        // query.
        Observer<List<NotificationEntity>> none = list -> { };
        data.observeForever(none);
        TestSupport.waitFor("query result", 5000, () -> data.getValue() != null);
        // Every call gets a fresh LiveData from the DAO, so dropping the observer here never
        // leaves a stale value for a later check.
        data.removeObserver(none);
        List<String> titles = new ArrayList<>();
        for (NotificationEntity e : data.getValue()) {
            titles.add(e.getTitle());
        }
        return titles;
    }

    @Test
    public void insertReturnsRowIdsAndTheFiltersSplitLocalRemoteAndConnection() throws Exception {
        // Each insert returns the row id; with id 0 Room assigns the next one, giving 1 to 5 in
        // order.
        assertEquals(1, insert(row(0, "me", "a", 1000, NOTE, false, 0)));
        assertEquals(2, insert(row(0, "me", "a", 3000, NOTE, false, 0)));  // id 0 again: a new row
        assertEquals(3, insert(row(0, "d2", "b", 2000, NOTE, true, 0)));
        assertEquals(4, insert(row(0, "me", "mqtt", 500, CONN, false, 0)));
        assertEquals(5, insert(row(0, "d2", "mqtt", 600, CONN, true, 0)));
        // An explicit id is kept as given, while inserting id 2, which already exists, violates
        // the primary key and throws.
        assertEquals(100, insert(row(100, "me", "c", 100, NOTE, false, 0)));
        assertThrows(SQLiteConstraintException.class, () -> insert(row(2, "me", "dup", 9, NOTE, false, 0)));

        // Lists come newest first by time. Local means neither remote nor a connection log; remote
        // leaves out the remote connection log; connection logs take both devices' rows; getAll
        // holds all six, including id 100.
        assertEquals(List.of("a@3000", "a@1000", "c@100"), titles(dao.getLocalNotifications()));
        assertEquals(List.of("b@2000"), titles(dao.getRemoteNotifications()));
        assertEquals(List.of("mqtt@600", "mqtt@500"), titles(dao.getConnectionLogs()));
        assertEquals(6, titles(dao.getAll()).size());
    }

    @Test
    public void markAsReadMatchesNotificationIdAndDeviceAndUnreadCountsFollow() throws Exception {
        insert(row(0, "A", "p", 1, NOTE, true, 7));
        insert(row(0, "B", "p", 2, NOTE, true, 7));
        insert(row(0, "A", "p", 3, NOTE, true, 8));
        // markAsRead needs both device and notification id to match, so B's row with id 7 stays
        // unread.
        run((s, c) -> dao.markAsRead("A", 7, c));
        run((s, c) -> dao.markAsRead("A", 99, c));  // matches nothing, changes nothing

        // A keeps only its id-8 row unread and B its id-7 row, while a device with no rows counts
        // 0 instead of failing.
        assertEquals(1, (int) run((s, c) -> dao.getUnreadCount("A", c)));
        assertEquals(1, (int) run((s, c) -> dao.getUnreadCount("B", c)));
        assertEquals(0, (int) run((s, c) -> dao.getUnreadCount("C", c)));
        List<NotificationEntity> unreadA = run((s, c) -> dao.getUnreadByDevice("A", c));
        assertEquals(List.of(8L), List.of(unreadA.get(0).getNotificationId()));
        assertEquals(2, ((List<?>) run((s, c) -> dao.getAllUnread(c))).size());
        // A's remaining row 8 is both its latest and its largest id; a device with no rows yields
        // null, not 0.
        assertEquals(8L, (long) run((s, c) -> dao.getLastNotificationId("A", c)));
        assertNull(run((s, c) -> dao.getLastNotificationId("C", c)));
    }

    @Test
    public void deletesByAgeByPackageAndDeviceAndByKind() throws Exception {
        insert(row(0, "B", "chat", 999, NOTE, true, 0));
        insert(row(0, "B", "chat", 1000, NOTE, true, 0));
        insert(row(0, "C", "chat", 1001, NOTE, true, 0));
        insert(row(0, "B", "mail", 1002, NOTE, true, 0));
        insert(row(0, "B", "chat", 1003, NOTE, false, 0));
        insert(row(0, "B", "chat", 1004, CONN, true, 0));
        insert(row(0, "me", "mqtt", 10, CONN, false, 0));

        // The cut is strictly older than the given time: 999 and the connection log at 10 go
        // whatever their kind, while the row at exactly 1000 stays.
        assertEquals(2, (int) run((s, c) -> dao.deleteOlderThan(1000, c)));  // 999 and 10 go, 1000 stays
        assertEquals(List.of("chat@1004", "chat@1003", "mail@1002", "chat@1001", "chat@1000"), titles(dao.getAll()));
        // Of B's chat rows only the remote notification at 1000 is deleted; the local one at 1003
        // and the remote connection log at 1004 stay.
        assertEquals(1, (int) run((s, c) -> dao.deleteRemoteNotificationsByPackageAndDevice("chat", "B", c)));
        assertEquals(List.of("chat@1004", "chat@1003", "mail@1002", "chat@1001"), titles(dao.getAll()));

        // Remote deletion takes mail@1002 and chat@1001 but keeps the remote connection log; local
        // deletion then takes chat@1003, leaving only chat@1004.
        assertEquals(2, (int) run((s, c) -> dao.deleteRemoteNotifications(c)));
        assertEquals(1, (int) run((s, c) -> dao.deleteLocalNotifications(c)));
        assertEquals(List.of("chat@1004"), titles(dao.getAll()));
        assertEquals(1, (int) run((s, c) -> dao.deleteConnectionLogs(c)));
        insert(row(0, "me", "x", 5, NOTE, false, 0));
        // The count is 1, the fresh row only, because the connection log was already deleted.
        assertEquals(1, (int) run((s, c) -> dao.deleteAll(c)));
        assertEquals(List.of(), titles(dao.getAll()));
    }
}
