/*
 * Builds SpannableStrings whose tail, from startPos to the end of the text, gets a foreground
 * colour, a relative size, or both. The String overloads wrap the text and call the
 * SpannableString overloads. For example, startPos 5 on "Size: 12" styles only " 12". startPos
 * must lie within the text length.
 */
package brabenix.globalRoutines;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

public class GlobalRoutines {
    public static SpannableString setTextColour(String string, int startPos, int colour) {
        SpannableString str = new SpannableString(string);
        return setTextColour(str, startPos, colour);
    }

    public static SpannableString setTextColour(String string, int startPos, int colour, float textSize) {
        SpannableString str = new SpannableString(string);
        // The colour span is added to str in place, so the returned value can be ignored here
        // before the size span is added.
        setTextColour(str, startPos, colour);
        str.setSpan(new RelativeSizeSpan(textSize), startPos, string.length(), 0);
        return str;
    }

    public static SpannableString setTextColour(SpannableString str, int startPos, int colour) {
        str.setSpan(new ForegroundColorSpan(colour), startPos, str.length(), 0);
        return str;
    }

    public static SpannableString setTextSize(String string, int startPos, float textSize) {
        SpannableString str = new SpannableString(string);
        return setTextSize(str, startPos, textSize);
    }

    public static SpannableString setTextSize(SpannableString str, int startPos, float textSize) {
        str.setSpan(new RelativeSizeSpan(textSize), startPos, str.length(), 0);
        return str;
    }

}
