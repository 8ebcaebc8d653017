/*
 * Stand-in for the fork's rendering engine entry point (org.prebid.mobile.daro.DaroPrebidRendering),
 * which is not part of this repository. It hands out plain-view renderers that answer through
 * DaroPrebidRenderListener in the order the engine does.
 */
package org.prebid.mobile.daro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DaroPrebidRendering {
    @Nullable
    private static String partnerName;
    @Nullable
    private static String partnerVersion;

    private DaroPrebidRendering() {
    }

    /**
     * Records the integrating partner; a later call replaces it.
     */
    public static synchronized void initialize(Context context, String partnerName, String version) {
        DaroPrebidRendering.partnerName = partnerName;
        DaroPrebidRendering.partnerVersion = version;
    }

    public static DaroBannerRenderer createBannerRenderer(Context context,
                                                          FrameLayout container,
                                                          DaroPrebidRenderListener listener) {
        return new DaroBannerRenderer(context, container, listener);
    }

    public static DaroFullscreenRenderer createFullscreenRenderer(Context context,
                                                                  DaroPrebidRenderListener listener) {
        return new DaroFullscreenRenderer(listener);
    }

    /**
     * Null when the markup is a VAST document with at least one non-blank MediaFile.
     */
    @Nullable
    static DaroRenderException checkVast(String vastXml) {
        boolean atRoot = true;
        boolean hasMedia = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vastXml));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (atRoot && !"VAST".equals(parser.getName())) {
                    throw new XmlPullParserException("root element is " + parser.getName() + ", not VAST");
                }
                atRoot = false;
                if ("MediaFile".equals(parser.getName())) {
                    hasMedia |= !parser.nextText().trim().isEmpty();
                }
            }
            if (atRoot) {
                throw new XmlPullParserException("no VAST element");
            }
        } catch (XmlPullParserException | IOException e) {
            return new DaroRenderException("invalid_vast", "vast_parse",
                    "VAST parse failed: " + e.getMessage(), null, null, null, null);
        }
        return hasMedia ? null : new DaroRenderException("no_supported_media", "vast_parse",
                "VAST has no MediaFile", null, null, null, null);
    }

    /**
     * The visible text of the HTML, or "Ad" when it has none.
     */
    static String textOf(String html) {
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return text.isEmpty() ? "Ad" : text;
    }

    static TextView adView(Context context, String label, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF37474F);
        view.setOnClickListener(onClick);
        return view;
    }

    static void openClickThrough(Context context, @Nullable String url) {
        if (url == null) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // Nothing on the device handles the URL; the click itself was already reported.
        }
    }
}
