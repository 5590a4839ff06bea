package com.raltefen.parchemobile.models.ui;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import timber.log.Timber;

/**
 * A type of ClickableSpan so you can put tappable links in a span
 */
public class LinkSpan extends ClickableSpan {
    private LinkClickListener listener;
    private String linkText;
    private int linkColor;

    /**
     * Called when a clickable link is tapped. Must handle the action to perform at each link
     */
    public interface LinkClickListener {
        void onLinkClick(String text);
    }

    /**
     * Creates a new LinkSpan
     * @param listener a listener that will be notified when the link is tapped
     * @param linkColor the color of the text
     */
    public LinkSpan(LinkClickListener listener, int linkColor) {
        this.listener = listener;
        this.linkColor = linkColor;
    }

    @Override
    public void onClick(View widget) {
        // With no listener, a tap does nothing.
        if (listener != null) {
            listener.onLinkClick(linkText);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the color is applied. super is not called, so ClickableSpan's default underline is
        // not drawn.
        ds.setColor(linkColor);
    }

    /**
     * Create a spannable with the given clickable link
     * @param asString the full span text as String
     * @param linkText the text for the clickable link
     * @param listener the listener for tap events
     * @param linkColor the color of the link
     * @param resources the resources to find the link color
     * @return the SpannableString, or null if the link text is not found
     */
    public static SpannableString createLinkSpannable(String asString, String linkText, LinkClickListener listener, int linkColor, Resources resources){
        LinkSpan linkSpan = new LinkSpan(listener, linkColor);
        SpannableString entireText = SpannableString.valueOf(asString);

        // indexOf finds only the first occurrence, so a repeated link text makes only its first
        // copy clickable. An empty linkText matches at 0 and gives a zero-length span.
        int linkIndex = asString.indexOf(linkText);

        // When the link text is absent, nothing is styled and null is returned instead of a
        // spannable.
        if (linkIndex == -1) {
            Timber.d("Text to make clickable not found in TextView");
            return null;
        }

        int linkLength = linkText.length();
        int linkEndIndex = linkIndex + linkLength;

        // The end index is exclusive. For example, "Read terms" with link "terms" gives index 5,
        // length 5, span 5 to 10.
        entireText.setSpan(linkSpan, linkIndex, linkEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Here linkColor is passed to resources.getColor, so this path expects a color resource
        // id.
        entireText.setSpan(new ForegroundColorSpan(resources.getColor(linkColor)), linkIndex,
                linkEndIndex, 0);

        // Set before the spannable is returned, so any later tap reports this text to the
        // listener.
        linkSpan.linkText = linkText;

        return entireText;
    }

    /**
     * Sets a link on the TextView with the given text
     * @param textView the TextView to set the link
     * @param linkText the text for the clickable link
     * @param listener the listener for tap events
     * @param linkColor the color of the link
     */
    public static void setClickableLink(TextView textView, String linkText,
                                        LinkClickListener listener, int linkColor) {
        // The text is read as a plain String, so any spans already on the TextView are dropped
        // when it is replaced.
        String asString = textView.getText().toString();
        Resources resources = textView.getResources();

        SpannableString linked = createLinkSpannable(asString, linkText, listener, linkColor, resources);
        // Without the link text there is no link, and the shown text stays.
        if (linked != null) textView.setText(linked);
        enableLinkMovement(textView); // spans don't respond to taps unless you do this
    }

    /**
     * You can't use (ClickableSpans) unless you enable the link movement so link spans in a TextView
     * can respond to tap events
     */
    public static void enableLinkMovement(TextView textView) {
        MovementMethod m = textView.getMovementMethod();
        // An existing LinkMovementMethod is kept; any other movement method is replaced.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
