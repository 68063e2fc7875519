/*
 * Holds the parts of a Date header as separate fields and formats them in the fixed layout "Wkd,
 * DD Mon YYYY HH:MM:SS GMT". Nothing converts from a clock or calendar: weekday and month are
 * written as given, and no check ensures the numbers form a real date or lie in range.
 */
package com.ericsson.jiam.header;

public class DateHeader extends SipHeader {
    private String weekday;
    private int day;
    private String month;
    private int year;
    private int hour;
    private int minute;
    private int second;

    public DateHeader() {
    }

    public DateHeader(String weekday, int day, String month, int year,
            int hour, int minute, int second) {
        super();
        this.weekday = weekday;
        this.day = day;
        this.month = month;
        this.year = year;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public String getName() {
        return "Date";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(weekday);
        buffer.append(",");
        buffer.append(" ");

        // Pads a single-digit day with one zero, so day 5 prints as "05"; 10 and above print
        // unchanged, and a negative day also gets the zero, so -3 prints as "0-3".
        buffer.append(day < 10 ? "0" : "");
        buffer.append(day);
        buffer.append(" ");

        buffer.append(month);
        buffer.append(" ");

        // The three tests stack to pad the year to four digits: 7 gets "000" and prints "0007", 95
        // gets "00" and prints "0095", and a four-digit year gets none.
        buffer.append(year < 10 ? "0" : "");
        buffer.append(year < 100 ? "0" : "");
        buffer.append(year < 1000 ? "0" : "");
        buffer.append(year);
        buffer.append(" ");

        // Hour, minute and second each get one leading zero below 10, so 9, 5 and 0 print as
        // "09:05:00".
        buffer.append(hour < 10 ? "0" : "");
        buffer.append(hour);
        buffer.append(":");

        buffer.append(minute < 10 ? "0" : "");
        buffer.append(minute);
        buffer.append(":");

        buffer.append(second < 10 ? "0" : "");
        buffer.append(second);
        buffer.append(" ");
        buffer.append("GMT");
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public Object clone() {
        return new DateHeader(weekday, day, month, year, hour, minute, second);
    }
}
