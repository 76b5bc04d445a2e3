/*
 * Drives a hybrid page's abTest and calendar plug-ins through the bridge and checks both their
 * answers and what they leave in an in-memory calendar database. Each test opens the page with
 * start, posts a handler call with call, and reads the reply. The calendar tests register Calendar
 * under the "com.android.calendar" authority, so the plug-in's inserts and deletes land in the
 * static db, which rows then reads back. The permission test checks that a call made without
 * WRITE_CALENDAR gets no reply until onRequestPermissionsResult is forwarded with request code 7.
 */
package com.lantalio.atom.browser.patch.plugin;

import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.Page;
import com.lantalio.atomenv.GlobalEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class CalendarAndAbTestPluginTest extends PluginPage {

    /** The device's calendar provider: a calendar (id 2), events and reminders. */
    public static class Calendar extends ContentProvider {
        /**
         * Static so that rows can read the same tables the provider writes; each onCreate replaces
         * it with a new in-memory database, so every test that registers the provider starts
         * empty.
         */
        static SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table calendars(_id integer primary key)");
            // There is only one calendar row, with _id 2, so an inserted event must carry
            // calendar_id 2, as the first calendar test asserts.
            db.execSQL("insert into calendars values(?)", new Object[]{2});
            // deleted defaults to 0, so rows inserted without that column read back as 0.
            db.execSQL("create table events(_id integer primary key, calendar_id, title, description,"
                    + " eventLocation, dtstart integer, dtend integer, eventTimezone, allDay, deleted default 0)");
            db.execSQL("create table reminders(_id integer primary key, event_id, minutes, method)");
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return db.query(u.getPathSegments().get(0), p, s, a, null, null, o);
        }

        public Uri insert(Uri u, ContentValues v) {
            // Appends the rowid that db.insert returns, so the first event comes back as
            // .../events/1.
            return ContentUris.withAppendedId(u, db.insert(u.getPathSegments().get(0), null, v));
        }

        public int delete(Uri u, String s, String[] a) {
            // Always deletes from events, by the id at the end of the URI; the selection and its
            // arguments are not used.
            return db.delete("events", "_id=?", new String[]{String.valueOf(ContentUris.parseId(u))});
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }

        public String getType(Uri u) {
            return null;
        }
    }

    /**
     * Returns the first column of the first row as a string; the tests join several fields with
     * '|' so that a single assert checks a count and its values together.
     */
    static String rows(String sql) {
        return DatabaseUtils.stringForQuery(Calendar.db, sql, null);
    }

    @Test
    public void abTestAnswersTheUsersBucket() {
        GlobalEnv.getInstance().put(GlobalEnv.KEY_UID, "u42");
        start();
        JSONObject r = call("abTest", "c1", "{\"abId\":\"demo_ab\",\"simpleName\":\"page\"}");
        // Expected bucket: A when the uid's hash is even and B when it is odd; floorMod makes a
        // negative hashCode give 1 rather than -1.
        String type = Math.floorMod("u42".hashCode(), 2) == 0 ? "A" : "B";
        assertEquals(type, r.getJSONObject("data").getString("ab_type"));
        assertEquals(type.equals("A") ? "blue" : "red",
                r.getJSONObject("data").getJSONObject("ab_achieve").getString("color"));
        // A call without abId and a call with an abId that is not configured each reply at once
        // with an errcode instead of data.
        assertEquals(10003, call("abTest", "c2", "{\"simpleName\":\"page\"}").getIntValue("errcode"));
        assertEquals(10005, call("abTest", "c3", "{\"abId\":\"no_such\"}").getIntValue("errcode"));
    }

    @Test
    public void calendarEventInsertedOnceThenDeleted() {
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        // Granted before start, so the insert runs without a permission request and replies
        // synchronously.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_CALENDAR);
        start();
        String event = "{\"title\":\"Trip\",\"note\":\"n\",\"eventLocation\":\"Pier\",\"dtstart\":1700000000000,"
                + "\"dtend\":1700003600000,\"time\":15}";
        assertEquals(true, call("insertCalendarEvent", "c1", event).getBoolean("ret"));
        assertEquals("1|2|Trip", rows("select count(*)||'|'||calendar_id||'|'||title from events"));
        // The join ties the reminder to the inserted event: "time":15 becomes minutes 15, with
        // method 1.
        assertEquals("1|15|1", rows("select count(*)||'|'||minutes||'|'||method from reminders r"
                + " join events e on e._id = r.event_id"));
        // Inserting the same event JSON a second time still answers ret true, but the tables keep
        // one event and one reminder.
        assertEquals(true, call("insertCalendarEvent", "c2", event).getBoolean("ret"));
        assertEquals("1 1", rows("select (select count(*) from events)||' '||(select count(*) from reminders)"));
        // The delete call gets the same event JSON, and afterwards no event is left.
        assertEquals(true, call("deleteCalendarEvent", "c3", event).getBoolean("ret"));
        assertEquals("0", rows("select count(*) from events"));
        // A post with no data field at all answers errcode 234.
        Page.post(wv, "handlerName", "insertCalendarEvent", "callbackId", "c4");
        assertEquals(234, Page.last(wv, "c4").getJSONObject("responseData").getIntValue("errcode"));
    }

    @Test
    public void calendarAsksForPermissionAndResumesOnTheForwardedResult() {
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        start();
        String event = "{\"title\":\"Trip\",\"dtstart\":1700000000000,\"dtend\":1700003600000}";
        // Without the permission the call gets no immediate reply and instead raises a permission
        // request with code 7.
        assertEquals(null, call("insertCalendarEvent", "c1", event));
        assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_CALENDAR);
        // Result 0 is PERMISSION_GRANTED; forwarding it resumes the pending insert, which then
        // answers c1 and writes the event.
        act.onRequestPermissionsResult(7, new String[]{WRITE_CALENDAR}, new int[]{0});
        assertEquals(true, Page.last(wv, "c1").getJSONObject("responseData").getBoolean("ret"));
        assertEquals("1", rows("select count(*) from events"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_CALENDAR);
        assertEquals(null, call("deleteCalendarEvent", "c2", event));
        // Result -1 is PERMISSION_DENIED; the pending delete answers 236 and the event stays in
        // the table.
        act.onRequestPermissionsResult(7, new String[]{WRITE_CALENDAR}, new int[]{-1});
        assertEquals(236, Page.last(wv, "c2").getJSONObject("responseData").getIntValue("errcode"));
        assertEquals("1", rows("select count(*) from events"));
    }
}
