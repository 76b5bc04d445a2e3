/*
 * Event fields parsed from the page's JSON: time is the reminder lead in minutes, five by default,
 * and dtstart and dtend go straight to the calendar provider.
 */
package com.lantalio.atom.browser.patch.plugin.calendar;

public class CalenderEvent {
    private static final String TAG = "CalenderEvent";
    public String title = "";
    public String note = "";
    public long dtstart = 0;
    public long dtend = 0;
    public String eventLocation = "";
    public boolean allDay = false;  //是否全天事件，默认不是
    public long time = 5; //提醒提前的分钟数
}
