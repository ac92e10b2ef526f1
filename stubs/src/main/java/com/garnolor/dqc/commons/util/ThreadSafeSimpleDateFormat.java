package com.garnolor.dqc.commons.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a date format safe to share between threads. */
public class ThreadSafeSimpleDateFormat extends SimpleDateFormat {
    public ThreadSafeSimpleDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
