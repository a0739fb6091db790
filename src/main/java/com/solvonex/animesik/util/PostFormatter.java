/*
 * Text helpers for post screens: copying to the clipboard, building the line that names who liked
 * a post, pulling numbers and links out of text, and parsing and formatting timestamps. Parsing
 * defaults to UTC. Display formatting uses the device's default time zone, except formatUtc, which
 * uses UTC, and all formatting uses the default locale. Each formatting method goes through
 * formatDate, which builds a new SimpleDateFormat for each call.
 */
package com.solvonex.animesik.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.widget.Toast;

import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.Vote;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostFormatter {
    /**
     * The confirmation toast appears only when a clipboard service was obtained; without one,
     * nothing is copied and nothing is shown.
     */
    public static void copyToClipboard(Context context, String string) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", string);
        // Set the clipboard's primary clip.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(R.string.text_copied),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the votes list is null. It returns an empty string when the list is empty
     * or when neither of the first two votes has an account. Otherwise it names up to two voters,
     * each in a medium font. For example, votes by A, B and C give "A, B <and others> <liked
     * this>", with spans over 0..1 and 3..4.
     */
    public static SpannableString buildLikesText(Post post, Context context) {
        List<Vote> votes = post.getVotes();
        if (votes == null) return null;
        StringBuilder sb = new StringBuilder();
        if (post.getVotes().size() == 0) {
            return new SpannableString("");
        }

        // Each start offset is taken just before its name is appended, so the span covers exactly
        // the nickname.
        int firstStart = 0;
        int secondStart = 0;
        String first = null;
        String second = null;

        if (post.getVotes().size() > 0 && post.getVotes().get(0).getAccount() != null) {
            first = post.getVotes().get(0).getAccount().getNickname();
            firstStart = sb.length();
            sb.append(first);
        }
        // The ", " goes in only after a first name.
        if (post.getVotes().size() > 1 && post.getVotes().get(1).getAccount() != null) {
            if (sb.length() > 0) sb.append(", ");
            secondStart = sb.length();
            second = post.getVotes().get(1).getAccount().getNickname();
            sb.append(second);
        }
        // Only the vote count decides this suffix: with three or more votes it is added even when
        // some votes lack an account.
        if (post.getVotes().size() > 2) {
            sb.append(" ");
            sb.append(context.getResources().getString(R.string.and_other_users));
        }
        sb.append(" ").append(context.getResources().getString(R.string.liked_this_meme));

        // The built sentence is discarded when neither of the first two votes had an account.
        if (first == null && second == null) {
            return new SpannableString("");
        }
        SpannableString str = new SpannableString(sb);
        if (first != null) {
            str.setSpan(new TypefaceSpan("sans-serif-medium"), firstStart, firstStart + first.length(), 0);
        }
        if (second != null) {
            str.setSpan(new TypefaceSpan("sans-serif-medium"), secondStart, secondStart + second.length(), 0);
        }
        return str;
    }

    /**
     * Returns epoch milliseconds for the current day with hour, minute and second set to zero in
     * the device's default time zone.
     */
    public static long startOfToday() {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * Returns the first run of digits, so "ep 12 of 24" gives "12". Text with no digit gives an
     * empty string.
     */
    public static String extractFirstNumber(String source) {
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(source);
        String result;
        if (m.find()) {
            result = m.group(0);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Expects milliseconds and a literal trailing Z and parses in UTC. A string without the
     * milliseconds part fails to parse and yields 0.
     */
    public static long parseIsoDate(String date) {
        return parseDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", null);
    }

    /**
     * A null zone means UTC. A parse failure is printed and returns 0, so callers cannot tell it
     * apart from the epoch itself.
     */
    public static long parseDate(String date, String pattern, TimeZone tz) {
        if (tz == null) {
            tz = TimeZone.getTimeZone("UTC");
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
        f.setTimeZone(tz);

        try {
            Date parsed = f.parse(date);
            return parsed.getTime();
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return 0;
    }

    public static String toUrlString(String path) {
        if (path == null) {
            return "";
        }
        String uri;
        if (!path.startsWith("http")) {
            uri = Uri.decode(Uri.fromFile(new File(path)).toString());
        } else {
            uri = path;
        }
        return uri;
    }

    /**
     * Compares the day of year and the year, so the same date in two different years counts as
     * two days.
     */
    public static boolean isDifferentDay(Context context, long current, long last) {
        // Both days are judged in the device's default time zone.
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal1.setTime(new Date(current));
        cal2.setTime(new Date(last));
        boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        return !sameDay;

    }

    /**
     * Gives the day and the full month name in the default locale and zone.
     */
    public static String formatDayMonth(Context context, long time) {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();

        cal2.setTime(new Date(time));

        StringBuilder sb = new StringBuilder();

        return sb.append("").append(formatDate(time, "dd MMMM", TimeZone.getDefault())).toString();
    }


    /**
     * Picks a prefix and then appends HH:mm. A time from an earlier year gets the full date plus
     * the "at" text. Otherwise the current day gets the "today" text, a day-of-year one less than
     * today's gets "yesterday", and any other day gets the day, short month and "at".
     */
    public static String formatRelativeTime(Context context, long time) {

        StringBuilder sb = new StringBuilder();


        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(time));

        final Calendar cal3 = Calendar.getInstance();
        // A time counts as this year when its year is the current year or later.
        boolean sameYear = cal3.get(Calendar.YEAR) <= cal2.get(Calendar.YEAR);

        if (!sameYear) {
            sb.append(formatDate(time, "dd MMM yyyy", TimeZone.getDefault()));
            sb.append(" ");
            sb.append(context.getResources().getString(R.string.at_str));
            sb.append(" ");
        } else {
            boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {

                sb.append(context.getResources().getString(R.string.Today_str));
                sb.append(" ");

            } else if (cal2.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR) - 1) {

                sb.append(context.getResources().getString(R.string.Yesterday_str));
                sb.append(" ");

            } else {

                sb.append(formatDate(time, "dd MMM", TimeZone.getDefault()));
                sb.append(" ");
                sb.append(context.getResources().getString(R.string.at_str));
                sb.append(" ");
            }
        }


        sb.append(formatDate(time, "HH:mm", TimeZone.getDefault()));
        return sb.toString();

    }

    /**
     * Follows the same branching as formatRelativeTime but returns a single part: the full date
     * for earlier years, the clock time for today, the "yesterday" text, or the day and short
     * month.
     */
    public static String formatDateShort(Context context, long time) {

        StringBuilder sb = new StringBuilder();


        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(time));

        final Calendar cal3 = Calendar.getInstance();
        boolean sameYear = cal3.get(Calendar.YEAR) <= cal2.get(Calendar.YEAR);

        if (!sameYear) {
            sb.append(formatDate(time, "dd MMM yyyy", TimeZone.getDefault()));
        } else {
            boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {

                sb.append(formatDate(time, "HH:mm", TimeZone.getDefault()));

            } else if (cal2.get(Calendar.DAY_OF_YEAR) == cal1.get(Calendar.DAY_OF_YEAR) - 1) {

                sb.append(context.getResources().getString(R.string.Yesterday));

            } else {

                sb.append(formatDate(time, "dd MMM", TimeZone.getDefault()));
            }
        }


        return sb.toString();

    }

    /**
     * Returns only the 24-hour clock time, in the default zone.
     */
    public static String formatTime(Context context, long time) {
        StringBuilder sb = new StringBuilder();
        final Calendar cal1 = Calendar.getInstance();

        cal1.setTime(new Date(time));

        sb.append("").append(formatDate(time, "HH:mm", TimeZone.getDefault()));
        return sb.toString();

    }

    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();

        String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            links.add(urlStr);
        }
        return links;
    }

    /**
     * Formats in UTC whatever the device zone is, with symbols from the default locale.
     */
    public static String formatUtc(long timestamp, String format) {
        return formatDate(timestamp, format,
                TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns a formatted date string from the specified timestamp in the specified
     * format, and sets the timezone of the {@link SimpleDateFormat} to the supplied one.
     *
     * @param timestamp the timestamp to convert to a formatted date
     * @param format    the date format
     * @param timezone  the timezone to set the {@link SimpleDateFormat} to
     * @return a formatted date string
     */
    public static String formatDate(long timestamp, String format, TimeZone timezone) {
        // A fresh formatter for each call means no formatter state is shared between callers.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(timezone);
        return formatter.format(new Date(timestamp));
    }
}
