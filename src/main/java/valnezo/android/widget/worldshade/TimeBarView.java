package valnezo.android.widget.worldshade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;
import java.util.TimeZone;

import valnezo.android.solardata.LocationData;

/**
 * A 24-hour bar from midnight to midnight in its time zone: night, the three twilights and the day
 * as bands, with a line at the shown time.
 */
public class TimeBarView extends View {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    /**
     * Night, astronomical, nautical and civil twilight, day, and the time line.
     */
    private static final int[] YELLOW_PALETTE = {0xff101838, 0xff1f2f66, 0xff34509a, 0xff6f8fd0, 0xffffd54f, 0xffe53935};
    private static final int[] BLUE_PALETTE = {0xff0b1420, 0xff17324f, 0xff245a86, 0xff3f86c0, 0xffa8dcff, 0xffe53935};

    private final Date[] begins = new Date[4];
    private final Date[] ends = new Date[4];
    private final int[] weights = {1, 1, 1, 1};
    private final Paint paint = new Paint();
    private int[] palette = YELLOW_PALETTE;
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * The marked time; null follows the clock.
     */
    private Date date;

    public TimeBarView(Context context) {
        super(context);
    }

    public TimeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Band 3 is sunrise to sunset, 2 civil, 1 nautical and 0 astronomical twilight. Weight 3 draws
     * begin to end, across midnight when end is earlier in the day; 2 the whole day; 1 nothing.
     */
    public void setEvent(int index, Date begin, Date end, int weight) {
        begins[index] = begin;
        ends[index] = end;
        weights[index] = weight;
        postInvalidate();
    }

    /**
     * All four bands from the sun's events, weighted by SolarDataApp.getEventWeights.
     */
    public void setEvents(LocationData data) {
        int[] weights = SolarDataApp.getEventWeights(data);
        setEvent(3, data.sunrise, data.sunset, weights[3]);
        setEvent(2, data.civilTwilightBegin, data.civilTwilightEnd, weights[2]);
        setEvent(1, data.nauticalTwilightBegin, data.nauticalTwilightEnd, weights[1]);
        setEvent(0, data.astronomicalTwilightBegin, data.astronomicalTwilightEnd, weights[0]);
    }

    public void reset() {
        for (int i = 0; i < weights.length; i++) {
            setEvent(i, null, null, 1);
        }
    }

    public void setColorTag(String colorTag) {
        palette = Defines.COLOR_BLUE.equals(colorTag) ? BLUE_PALETTE : YELLOW_PALETTE;
        postInvalidate();
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        postInvalidate();
    }

    public void setDate(Date date) {
        this.date = new Date(date.getTime());
        postInvalidate();
    }

    public void setAutoUpdate() {
        date = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        paint.setColor(palette[0]);
        canvas.drawRect(0, 0, width, height, paint);
        // The darker bands first, so that each brighter one lies on top.
        for (int i = 0; i < weights.length; i++) {
            paint.setColor(palette[i + 1]);
            if (weights[i] == 2) {
                canvas.drawRect(0, 0, width, height, paint);
            } else if (weights[i] == 3 && begins[i] != null && ends[i] != null) {
                float begin = getDayFraction(begins[i]) * width;
                float end = getDayFraction(ends[i]) * width;
                if (end >= begin) {
                    canvas.drawRect(begin, 0, end, height, paint);
                } else {
                    canvas.drawRect(begin, 0, width, height, paint);
                    canvas.drawRect(0, 0, end, height, paint);
                }
            }
        }
        float now = getDayFraction(date != null ? date : new Date()) * width;
        paint.setColor(palette[5]);
        canvas.drawRect(now - 1, 0, now + 1, height, paint);
        if (date == null) {
            postInvalidateDelayed(MINUTE);
        }
    }

    private float getDayFraction(Date time) {
        long local = time.getTime() + timeZone.getOffset(time.getTime());
        return (float) Math.floorMod(local, DAY) / DAY;
    }
}
