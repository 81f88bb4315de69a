package com.ixvebex.vokTrainer.download;

import android.graphics.Rect;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Holds per-document state (list stack, item number, item start), so use one instance per parsed
 * text.
 */
public class ListTagHandler implements Html.TagHandler {

    // List tags to know what we are inside
    private List<String> listTags = new ArrayList<String>();

    // For <ol> lists a number counts
    private int itemNumber = 0;

    // Start of the current <ol> item
    private int lastItemStart = 0;

    // Width of <ol> list numbers with 1 digit and when the numbers becomes 2 digit
    private int narrowNumberWidth = 0;
    private int wideNumberWidth = 0;

    // Width of each indent
    private int indentWidth = 20;

    public ListTagHandler(TextView textView) {
        // Assume that the designated text view has the same text size and typeface that will be used for the next handleTag
        if (textView != null) {
            // Measured with that view's text size and typeface. They stay 0 without a view, so
            // <ol> numbers then get no extra room.
            this.narrowNumberWidth = ListTagHandler.measureText(textView, "1 .");
            this.wideNumberWidth = ListTagHandler.measureText(textView, "10 .");
        }
    }

    // Use Paint.getTextBounds to find out width of rendered text
    public static int measureText(TextView textView, String text) {
        if ((textView == null) || (text == null) || text.isEmpty())
            return 0;

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(textView.getTypeface());
        textPaint.setTextSize(textView.getTextSize());

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.right - bounds.left;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // Add tag to list so we know on what level in a list we are
        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {

            if (opening) {
                listTags.add(tag);
            } else {
                // Removes the innermost matching entry; the nesting depth drops by one either way.
                int last = listTags.lastIndexOf(tag);
                if (last >= 0) listTags.remove(last);
            }

            // Reset itemNumber and the item start each time a new <ol> list starts
            if (opening && tag.equals("ol")) {
                itemNumber = 0;
                lastItemStart = output.length();
            }
        }

        // Format the item when a list item closes
        if (tag.equals("li") && !opening) {
            appendItem(output);
        }
    }

    // Find out which list type we are in.Then set indent level and append bullet
    private void appendItem(Editable output) {
        if (listTags.size() == 0)
            return;

        if (listTags.get(listTags.size() - 1).equals("ul")) {
            output.append("\n");

            String[] lines = output.toString().split("\n");
            int lastIndex = lines.length - 1;
            // split drops the trailing empty string, so the last element is this item's text. For
            // "a\nitem\n" (length 7): 7 - 4 - 1 = 2.
            int itemStart = output.length() - lines[lastIndex].length() - 1;

            // The bullet indent grows by 20 px per nesting level.
            output.setSpan(new BulletSpan(indentWidth * listTags.size()), itemStart, output.length(), 0);
        } else if (listTags.get(listTags.size() - 1).equals("ol")) {
            itemNumber++;

            output.append("\n");
            // The number goes where the previous <ol> item ended, or where the list started.
            output.insert(lastItemStart, itemNumber + ". ");

            int itemStart = lastItemStart;
            lastItemStart = output.length();

            // Set indent to add space for wide numbers like 10, 11 etc. if there are more
            // than 9 items in the list
            int itemIndent = indentWidth * listTags.size() + wideNumberWidth/2;
            int numberWidth = itemNumber < 10 ? narrowNumberWidth : wideNumberWidth;

            output.setSpan(new LeadingMarginSpan.Standard(itemIndent - numberWidth, itemIndent), itemStart, output.length(), 0);
        }
    }
}
