/*
 * Serves insertCalendarEvent and deleteCalendarEvent calls from a web page. The request data is
 * parsed into a CalenderEvent, write-calendar permission is requested if it is missing, and the
 * matching static method then adds or removes an event through the Android calendar provider. When
 * permission must be requested, the work is deferred to a listener stored in
 * PermissionCallBackManager under request code 7, and it runs only when the grant result is routed
 * back there. Both operations find the calendar id the same way and match events on title,
 * description, location, start and end.
 */
package com.lantalio.atom.browser.patch.plugin.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lantalio.atom.browser.patch.mpermission.OnPermissionCallBackListener;
import com.lantalio.atom.browser.patch.mpermission.PermissionCallBackManager;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.json.JsonUtils;
import com.lantalio.tools.log.QLog;

public class CalendarEventPlugin implements HyPlugin {

    /**
     * Set on each call from the page's view; the deferred permission listener reads this field
     * when it fires, so it uses whatever context the latest call stored.
     */
    Context context;

    @Override
    public void onDestory() {

    }

    @Override
    public void onCreate() {

    }

    //错误码定义
    private static final int ERROR_CODE_JSON_PARSE_ERROR = 233; //json解析出错
    private static final int ERROR_CODE_INVALID_PARAM = 234;    //入参错误
    private static final int ERROR_CODE_NATIVE_EXCEPTION = 235; //本地异常
    private static final int ERROR_CODE_NO_PERMISSION = 236;    //无权限
    /**
     * Returned when the provider hands back event id 0 after an insert.
     */
    private static final int ERROR_CODE_EVENTID_INVALID = 237;

    /**
     * Compares the ContextCompat check with PERMISSION_GRANTED; receiveJsMsg consults it only on
     * API 23 and above.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Pairs the calendar permission request with its listener; PermissionCallBackManager keys the
     * listener by this code.
     */
    private static final int PERMISSION_REQUEST_CODE_CALENDAR = 7;

    /**
     * One method serves both handler names; handlerName is compared by exact string below to
     * choose insert or delete, and any other name gets no reply.
     */
    @PluginAnnotation(name = "insertCalendarEvent | deleteCalendarEvent")
    public void receiveJsMsg(final JSResponse response, final String handlerName) {
        try {
            ContextParam contextParam = response.getContextParam();
            // A missing context param, view or data ends the call with error 234, echoing the data
            // back when the context param exists.
            if (contextParam == null || contextParam.hyView == null || contextParam.data == null) {
                QLog.d("yjytest", "param 不合法");
                response.error(ERROR_CODE_INVALID_PARAM, "参数不合法", contextParam == null ? null : contextParam.data);
                return;
            } else {
                context = contextParam.hyView.getContext();
                final CalenderEvent event = JsonUtils.parseObject(contextParam.data.toJSONString(), CalenderEvent.class
                );
                // A null parse result skips all calendar work and leads to error 233 below.
                if (event != null) {
                    // Runtime permission exists only from API 23; below that, or when permission
                    // is already granted, the work runs at once in the else branch.
                    if (Build.VERSION.SDK_INT >= 23 && !CalendarEventPlugin.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
                        // The cast needs the view's context to be an Activity; any other context
                        // throws ClassCastException, which the outer catch turns into error 235.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission
                                .WRITE_CALENDAR}, PERMISSION_REQUEST_CODE_CALENDAR);
                        // Registered after the request is issued; it fires only if the host
                        // forwards the result through
                        // PermissionCallBackManager.permissionCallBack, which then removes it.
                        PermissionCallBackManager.getInstance().put(PERMISSION_REQUEST_CODE_CALENDAR, new
                                OnPermissionCallBackListener() {
                                    @Override
                                    public void onRequestPermissionsBackResult(int requestCode, String[] permissions, int[]
                                            grantResults) {
                                        switch (requestCode) {
                                            case PERMISSION_REQUEST_CODE_CALENDAR:
                                                // An empty grant array, as happens when the request
                                                // is interrupted, counts as denied and yields error
                                                // 236.
                                                if (grantResults.length > 0 && grantResults[0] == PackageManager
                                                        .PERMISSION_GRANTED) {
                                                    if ("insertCalendarEvent".equals(handlerName)) {
                                                        CalendarEventPlugin.insertCalendarEvent(context, event, response);
                                                    } else if ("deleteCalendarEvent".equals(handlerName)) {
                                                        CalendarEventPlugin.deleteCalendarEvent(context, event, response);
                                                    }
                                                } else {
                                                    response.error(ERROR_CODE_NO_PERMISSION, "未获取到日历权限", null);
                                                }
                                                break;
                                        }

                                    }
                                });
                    } else {
                        if ("insertCalendarEvent".equals(handlerName)) {
                            CalendarEventPlugin.insertCalendarEvent(context, event, response);
                        } else if ("deleteCalendarEvent".equals(handlerName)) {
                            CalendarEventPlugin.deleteCalendarEvent(context, event, response);
                        }
                    }
                } else {
                    // The original data is echoed back with the parse error so the page can see
                    // what failed.
                    response.error(ERROR_CODE_JSON_PARSE_ERROR, "JSON 解析失败", contextParam.data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            QLog.d("yjytest", "有异常，" + e.getMessage());
            // Covers exceptions thrown on this thread only; the deferred listener runs later, and
            // the insert and delete methods catch their own errors.
            response.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        }
    }

    /**
     * Inserts the event plus one alert reminder unless a live matching event already exists, and
     * replies success in both cases. SecurityException maps to 236, id 0 to 237, and any other
     * exception to 235.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void insertCalendarEvent(Context context, CalenderEvent event, JSResponse response) {
        ContentResolver cr = context.getContentResolver();
        Cursor eventCursor = null;
        try {
            //查询日历账户ID - "calendar_id"
            String calId = "";
            // Takes the _ID of the first calendar row; no sort order is given, so which calendar
            // comes first is up to the provider.
            Cursor userCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract
                    .Calendars._ID}, null, null, null);
            if (userCursor != null && userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(0);
                QLog.d("yjytest", "calId = " + calId);
            }
            if (userCursor != null) {
                userCursor.close();
            }
            // With no calendar row found, the id falls back to "1".
            if (TextUtils.isEmpty(calId)) {
                calId = "1";
            }

            // query event record
            eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "((title = ?) AND " +
                    "(eventLocation = ?)" + " AND (description = ?) AND (dtstart = ?) AND (dtend = ?))", new
                    String[]{event.title, event.eventLocation, event.note, String.valueOf(event.dtstart), String.valueOf
                    (event.dtend)}, null);
            // Inserts when there is no cursor, no match, or the last matching row is flagged
            // deleted; moveToLast runs only if the earlier checks fail. Example: one match with
            // deleted=1 leads to a new insert, while deleted=0 only logs that the record exists.
            // Unlike the delete query, this match does not filter by calendar id.
            if (eventCursor == null || eventCursor.getCount() == 0 || (eventCursor.moveToLast() && eventCursor
                    .getInt(PROJECTION_DELETED_INDEX) == 1)) {
                ContentValues values = new ContentValues();
                values.put(Events.TITLE, event.title); //标题
                values.put(Events.DESCRIPTION, event.note);//描述
                values.put(Events.CALENDAR_ID, calId);
                values.put(Events.DTSTART, event.dtstart); //开始时间
                values.put(Events.DTEND, event.dtend); //结束时间
                // The time zone is fixed to Asia/Hong_Kong whatever the device setting; dtstart
                // and dtend are passed through unchanged as epoch milliseconds.
                values.put(Events.EVENT_TIMEZONE, "Asia/Hong_Kong");
                values.put(Events.EVENT_LOCATION, event.eventLocation);//地点
                values.put(Events.ALL_DAY, event.allDay);
                // build event entity
                Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // The new row id is the last path segment of the returned URI; a null URI or a
                // non-numeric segment throws and is reported as error 235.
                long id = Long.parseLong(newEvent.getLastPathSegment());
                // Id 0 is treated as a failed insert and answered with 237 before any reminder is
                // written.
                if (id == 0) {
                    response.error(ERROR_CODE_EVENTID_INVALID, "系统返回结果不正常，请确认是否开启日历读写权限", null);
                    return;
                }
                // One reminder, event.time minutes before the start (5 unless the page sets it),
                // using the alert method and tied to the new event id.
                ContentValues reminders = new ContentValues();
                reminders.put(Reminders.MINUTES, event.time);
                reminders.put(Reminders.EVENT_ID, id);
                reminders.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                QLog.d("yjytest", "插入成功！");
            } else {
                QLog.d("yjytest", "记录已存在");
            }
            // Reached both after a fresh insert and when a live matching record already exists.
            response.success(null);
        } catch (SecurityException e) {
            e.printStackTrace();
            QLog.d("yjytest", "权限异常：" + e.getMessage());
            response.error(ERROR_CODE_NO_PERMISSION, "未获取到系统权限：" + e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            response.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    /**
     * Deletes the first live event in the chosen calendar that matches all five fields, replying
     * success whether or not one was found. Errors map to 236 and 235 as in insert, but without
     * printing the stack trace.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void deleteCalendarEvent(Context context, CalenderEvent event, JSResponse response) {
        ContentResolver cr = context.getContentResolver();
        Cursor eventCursor = null;
        try {
            //查询日历账户ID - "calendar_id"
            String calId = "";
            // Same calendar lookup as insert: the first row's _ID, falling back to "1" when none
            // is found.
            Cursor userCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract
                    .Calendars._ID}, null, null, null);

            if (userCursor != null && userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                calId = userCursor.getString(0);
                QLog.d("yjytest", "calId = " + calId);
            }

            if (userCursor != null) {
                userCursor.close();
            }

            if (TextUtils.isEmpty(calId)) {
                calId = "1";
            }

            // query event record
            eventCursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, "((calendar_id = ?)" +
                    " AND (deleted < 1)" + " AND (title = ?) AND (description = ?) AND (eventLocation = ?)" + " AND " +
                    "(dtstart = ?) AND (dtend = ?))", new String[]{calId, event.title, event.note, event.eventLocation,
                    String.valueOf(event.dtstart), String.valueOf(event.dtend)}, null);
            // This query filters by calendar id and excludes rows with deleted at 1 or above in
            // SQL, so only live events in that calendar match. Only the first match is removed, so
            // duplicates remain.
            if (eventCursor != null && eventCursor.getCount() > 0) {
                eventCursor.moveToFirst();
                long eventId = eventCursor.getLong(PROJECTION_ID_INDEX);
                // The id-suffixed Events URI targets just that one row.
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                cr.delete(eventUri, null, null);
                QLog.d("yjytest", "删除成功");
            } else {
                QLog.d("yjytest", "记录不存在");
            }

            // Success is replied even when no matching record existed.
            response.success(null);
        } catch (SecurityException e) {
            response.error(ERROR_CODE_NO_PERMISSION, "未获取到系统权限：" + e.getMessage(), null);
        } catch (Exception e) {
            response.error(ERROR_CODE_NATIVE_EXCEPTION, "调用遇到异常:" + e.getMessage(), null);
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    /**
     * Projection shared by both queries; the index constants below must follow this column order,
     * with _ID at 0 and DELETED at 1.
     */
    public static final String[] EVENT_PROJECTION = new String[]{CalendarContract.Events._ID, CalendarContract
            .Events.DELETED};
    private static final int PROJECTION_ID_INDEX = 0; //事件ID列
    private static final int PROJECTION_DELETED_INDEX = 1; //是否已删除列
}
