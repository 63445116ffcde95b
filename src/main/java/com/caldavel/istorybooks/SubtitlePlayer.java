/*
 * Shows timed subtitle text over media playback. prepare parses a numbered subtitle file of blocks
 * (number line, time range line, text lines, blank line) into Part objects holding start and end
 * times in milliseconds. start then runs a countdown timer that every 100 ms asks the player for
 * its position, looks up the covering Part, and shows or hides the text view to match. The parts
 * list and the timer are shared state behind the synchronized methods. prepare clears both first,
 * so start has to follow prepare to show anything.
 */
package com.caldavel.istorybooks;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitlePlayer {

  private static final String TAG = "SubtitlePlayer";

  /**
   * Matches one timestamp such as 00:01:56,673 as hours, minutes, seconds and milliseconds; the
   * unescaped dots accept any separator character.
   */
  private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{2}).(\\d{2}).(\\d{2}),(\\d{3})");
  private static final Pattern PART_NUMBER_PATTERN = Pattern.compile("(\\d{1,})");
  /**
   * Two timestamps with exactly five characters between them, which fits the " --> " arrow; group
   * 1 is the start, group 2 the end.
   */
  private static final Pattern PERIOD_PATTERN = Pattern.compile("(\\d{2}.\\d{2}.\\d{2},\\d{3}).{5}(\\d{2}.\\d{2}.\\d{2},\\d{3})"); // 00:01:56,673 --> 00:02:01,161

  private MediaPlayer mediaPlayer;
  private TextView textView;
  /**
   * Parsed parts in file order; find scans it front to back and returns the first match.
   */
  private List<Part> parts = new ArrayList<Part>();
  /**
   * Null when no playback is being tracked; start replaces it and cancel resets it.
   */
  private CountDownTimer timer = null;

  public SubtitlePlayer(MediaPlayer mediaPlayer, TextView textView) {
    this.mediaPlayer = mediaPlayer;
    this.textView = textView;
  }

  /**
   * offset is added in milliseconds to every start and end time, so a positive value shows each
   * subtitle later. Any read or parse exception is logged and swallowed, and the parts added
   * before it stay in the list.
   */
  public synchronized void prepare(File subtitleFile, int offset) {
    Log.i(TAG, "preparing " + subtitleFile);
    clear();
    try {
      // Decoded as Windows-1252 rather than the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(subtitleFile),
          "Cp1252"));
      Part part = null;
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          Matcher matcher = PART_NUMBER_PATTERN.matcher(line);
          // A line containing a digit opens a new part only when none is open; while a part is
          // open, such lines fall through to the time and text checks.
          if (matcher.find() && part == null) {
            Log.i(TAG, "creating part #" + line);
            part = new Part();
          } else {
            matcher = PERIOD_PATTERN.matcher(line);
            if (matcher.find() && part != null) {
              Log.i(TAG, "setting period: " + matcher.group(1) + "-" + matcher.group(2));
              part.setStartTime(matcher.group(1), offset);
              part.setEndTime(matcher.group(2), offset);
            } else if (line.length() > 0 && part != null) {
              Log.i(TAG, "setting text: " + line);
              if (part.getText() == null) {
                part.setText(line);
              } else {
                // Several text lines of one block are joined with newlines, so the text view shows
                // them on separate lines.
                part.setText(part.getText() + "\n" + line);
              }
            } else if (part != null) {
              // An empty line closes the open part; blank lines with no open part are ignored.
              Log.i(TAG, "adding " + part);
              parts.add(part);
              part = null;
            }
          }
        }
        // the last part may not be followed by an empty line
        if (part != null) {
          Log.i(TAG, "adding " + part);
          parts.add(part);
        }
      } finally {
        reader.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to parse subtitle file: " + subtitleFile, e);
    }
  }

  /**
   * Both bounds are exclusive: for a part from 1000 to 2000 ms, positions 1000 and 2000 return
   * null and 1500 returns the part.
   */
  private Part find(int currentPosition) {
    Part foundPart = null;
    for (Part part : parts) {
      if (currentPosition > part.getStartTime() && currentPosition < part.getEndTime()) {
        foundPart = part;
        break;
      }
    }
    return foundPart;
  }

  public boolean hasParts() {
    return parts.size() > 0;
  }

  public synchronized void start() {
    // Without parts no timer is created and the text view is left as it is.
    if (parts.size() == 0) {
      return;
    }
    if (timer != null) {
      timer.cancel();
    }
    // The timer only runs until the media ends; for example, duration 60000 and position 15000
    // give 45000 ms, about 450 ticks at 100 ms.
    int delta = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
    Log.i(TAG, "duration: " + mediaPlayer.getDuration() + ", position: " + mediaPlayer.getCurrentPosition()
        + ", delta: " + delta);
    if (delta > 0) {
      Log.i(TAG, "starting timer with delta: " + delta);
      timer = new CountDownTimer(delta, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
          Part part = find(mediaPlayer.getCurrentPosition());
          if (part != null && part.getText() != null) {
            // The view is updated only when it is hidden or shows different text, so unchanged
            // ticks do not reset it.
            if (textView.getVisibility() != View.VISIBLE || !part.getText().equals(textView.getText())) {
              Log.i(TAG, "showing " + part);
              textView.setText(part.getText());
              textView.setVisibility(View.VISIBLE);
            }
          } else if (textView.getVisibility() != View.INVISIBLE) {
            Log.i(TAG, "hiding subtitle");
            textView.setText("");
            textView.setVisibility(View.INVISIBLE);
          }
        }
        @Override
        public void onFinish() {
        }
      };
      timer.start();
    }
  }

  public synchronized void cancel() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Called by prepare, so a new file never mixes with parts from the previous one.
   */
  public synchronized void clear() {
    cancel();
    parts.clear();
  }

  public class Part {

    private int startTime;
    private int endTime;
    private String text;

    public int getStartTime() {
      return startTime;
    }

    public void setStartTime(String startTime, int offset) {
      setStartTime(toTime(startTime) + offset);
    }

    public void setStartTime(int startTime) {
      this.startTime = startTime;
    }

    public int getEndTime() {
      return endTime;
    }

    public void setEndTime(String endTime, int offset) {
      setEndTime(toTime(endTime) + offset);
    }

    public void setEndTime(int endTime) {
      this.endTime = endTime;
    }

    public String getText() {
      return text;
    }

    public void setText(String text) {
      this.text = text;
    }

    /**
     * Returns 0 when no timestamp is found. For 00:01:56,673 the sum is 0 + 60000 + 56000 + 673 =
     * 116673 ms.
     */
    private int toTime(String time) {
      int result = 0;
      Matcher matcher = TIME_PATTERN.matcher(time);
      if (matcher.find()) {
        result += Integer.parseInt(matcher.group(1)) * 60 * 60 * 1000;
        result += Integer.parseInt(matcher.group(2)) * 60 * 1000;
        result += Integer.parseInt(matcher.group(3)) * 1000;
        result += Integer.parseInt(matcher.group(4));
      }
      return result;
    }

    /**
     * Inverse of toTime, used for logging: 116673 becomes 00:01:56,673 by dividing out hours,
     * minutes and seconds in turn and keeping each remainder.
     */
    private String toString(int time) {
      DecimalFormat d2 = new DecimalFormat("00");
      DecimalFormat d3 = new DecimalFormat("000");
      StringBuffer buffer = new StringBuffer();
      buffer.append(d2.format(time / (60 * 60 * 1000)));
      time = time % (60 * 60 * 1000);
      buffer.append(":");
      buffer.append(d2.format(time / (60 * 1000)));
      time = time % (60 * 1000);
      buffer.append(":");
      buffer.append(d2.format(time / 1000));
      time = time % (1000);
      buffer.append(",");
      buffer.append(d3.format(time));
      return buffer.toString();
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      out.append("Part(" + toString(startTime) + "[" + startTime + "]-" + toString(endTime) + "[" + endTime + "]");
      out.append(", ").append(text).append(")");
      return out.toString();
    }

  }

}
