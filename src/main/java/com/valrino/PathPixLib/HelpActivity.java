/*
 * Shows a bundled help page in a WebView and sends taps on its links out of the page. A subclass
 * supplies the views through initLayout as a LayoutData. onCreate attaches listeners inherited
 * from PuzzleActivity to the optional more-games and buy buttons and to the required back button.
 * It then picks a phone or tablet page from the screen parameters and installs HelpWebViewClient.
 * That client hands mailto links to a send-to intent, http and https links to a view intent, and
 * the browse and rate schemes to the app's StoreLink; any other link is left for the WebView to
 * load.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import com.valrino.PixLib.StoreLink;
import java.util.Objects;

public abstract class HelpActivity extends PuzzleActivity {
    /**
     * Called once from onCreate, after super.onCreate. The more-games and buy buttons may be null,
     * but the back button and the WebView are used without null checks, so they must be present.
     */
    protected abstract HelpActivity.LayoutData initLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutData lData = this.initLayout();
        Button tmp = lData.getMoreGamesButton();
        // A null button means this layout has no such button, and it is simply left without a
        // listener.
        if (tmp != null) {
            tmp.setOnClickListener(this.getSecondaryActionClickListener());
        }

        tmp = lData.getBuyButton();
        if (tmp != null) {
            tmp.setOnClickListener(this.getPrimaryActionClickListener());
        }

        lData.getBackButton().setOnClickListener(this.getCloseClickListener());
        // Large tablets are tested first: they get the tablet page with a default font size of 18.
        // Other tablets get the same page at the WebView's own default size, and only non-tablets
        // get the phone page.
        if (this.getScreenParams().isLargeTablet()) {
            WebSettings settings = lData.getHelpWeb().getSettings();
            settings.setDefaultFontSize(18);
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-tablet.html");
        } else if (!this.getScreenParams().isTablet()) {
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-phone.html");
        } else {
            lData.getHelpWeb().loadUrl("file:///android_asset/help/Help-tablet.html");
        }

        // From here on, links the user follows inside the loaded page go through handleUri.
        lData.getHelpWeb().setWebViewClient(new HelpWebViewClient());
    }

    /**
     * Carries the views a subclass layout provides; equality and hashing compare the four views
     * with null treated as a value.
     */
    public static final class LayoutData {
        private final WebView helpWeb;
        private final ImageButton backButton;
        private final Button moreGamesButton;
        private final Button buyButton;

        public LayoutData(WebView helpWeb, ImageButton backButton, Button moreGamesButton, Button buyButton) {
            this.helpWeb = helpWeb;
            this.backButton = backButton;
            this.moreGamesButton = moreGamesButton;
            this.buyButton = buyButton;
        }

        public final WebView getHelpWeb() {
            return this.helpWeb;
        }

        public final ImageButton getBackButton() {
            return this.backButton;
        }

        public final Button getMoreGamesButton() {
            return this.moreGamesButton;
        }

        public final Button getBuyButton() {
            return this.buyButton;
        }

        @Override
        public String toString() {
            return "LayoutData(helpWeb=" + this.helpWeb + ", backButton=" + this.backButton + ", moreGamesButton=" + this.moreGamesButton + ", buyButton=" + this.buyButton + ")";
        }

        @Override
        public int hashCode() {
            WebView web = this.helpWeb;
            // Folds the four hashes with a multiplier of 31, counting a null view as 0. For
            // example, with all four views null the result is 0.
            int result = (web != null ? web.hashCode() : 0) * 31;
            ImageButton back = this.backButton;
            result = (result + (back != null ? back.hashCode() : 0)) * 31;
            Button button = this.moreGamesButton;
            result = (result + (button != null ? button.hashCode() : 0)) * 31;
            button = this.buyButton;
            return result + (button != null ? button.hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof HelpActivity.LayoutData) {
                    HelpActivity.LayoutData data = (HelpActivity.LayoutData)other;
                    if (Objects.equals(this.helpWeb, data.helpWeb) && Objects.equals(this.backButton, data.backButton) && Objects.equals(this.moreGamesButton, data.moreGamesButton) && Objects.equals(this.buyButton, data.buyButton)) {
                        return true;
                    }

                    return false;
                }

                return false;
            } else {
                return true;
            }
        }
    }

    private final class HelpWebViewClient extends WebViewClient {
        /**
         * Returns true when the link has been dealt with here, so the WebView must not load it,
         * and false to let the WebView load it. A URI with no scheme, such as a relative link,
         * returns false. Scheme checks are exact, case-sensitive string matches.
         */
        private final boolean handleUri(Uri uri) {
            StoreLink store = HelpActivity.this.getUtil().getStoreLink();
            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            } else {
                Intent intent;
                if (scheme.equals("mailto")) {
                    intent = new Intent("android.intent.action.SENDTO");
                    intent.setData(uri);
                    // resolveActivity returning null means no app can take the intent. The launch
                    // is then skipped, avoiding ActivityNotFoundException, but true is still
                    // returned, so the tap does nothing.
                    if (intent.resolveActivity(HelpActivity.this.getPackageManager()) != null) {
                        HelpActivity.this.startActivity(intent);
                    }

                    return true;
                } else if (!scheme.equals("http") && !scheme.equals("https")) {
                    if (scheme.equals("browse")) {
                        // browse and rate are each gated by their own StoreLink support check;
                        // both return true whether or not the store is opened.
                        if (store.supportsBrowse()) {
                            store.openStore(HelpActivity.this);
                        }

                        return true;
                    } else if (scheme.equals("rate")) {
                        if (store.supportsDetails()) {
                            store.openBrowse(HelpActivity.this, (String)null);
                        }

                        return true;
                    } else {
                        return false;
                    }
                } else {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(uri);
                    if (intent.resolveActivity(HelpActivity.this.getPackageManager()) != null) {
                        HelpActivity.this.startActivity(intent);
                    }

                    return true;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return this.handleUri(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return this.handleUri(uri);
        }
    }
}
