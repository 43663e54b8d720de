package com.valrino.PixLib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.valrino.logging.AppLog;

/**
 * An open store link can be used to open a game or a list of games
 */
public abstract class StoreLink {

    // Companion holding the factory functions
    public static final class StoreLinkCompanion {

        private StoreLinkCompanion () {
        }

        /**
         * Parses a store name into its type; NONE if the name is missing or unknown
         */
        public StoreType parseStoreType (String storeName) {
            // A missing or empty name is logged and mapped to NONE.
            if (storeName == null || storeName.length() == 0) {
                AppLog.instance.log("missing store name");
            } else {
                try {
                    // valueOf is case-sensitive: "GOOGLEPLAY" parses, but "GooglePlay" is logged
                    // as unknown and falls back to NONE.
                    return StoreType.valueOf(storeName);
                } catch (IllegalArgumentException ignored) {
                    AppLog.instance.log("unknown store name = " + storeName);
                }
            }
            return StoreType.NONE;
        }

        public StoreLink createStore (StoreType storeType, String storeID, String browseID,
                String buyID) {
            StoreLink retval;
            // NONE and any unlisted type both produce a link that does nothing. A null storeType
            // throws NullPointerException at this switch.
            switch (storeType) {
                case GOOGLEPLAY:
                    retval = new GooglePlayLink();
                    break;
                case AMAZON:
                    retval = new AmazonLink();
                    break;
                case NONE:
                default:
                    retval = new NoStoreLink();
            }
            // The IDs are stored as given, with no null or empty checks. Each subclass constructor
            // has already set the store type.
            retval.setBrowseID(browseID);
            retval.setStoreID(storeID);
            retval.setBuyID(buyID);
            return retval;
        }

        /**
         * Creates a store link from the store's name
         */
        public StoreLink createStoreByName (String storeName, String storeID, String browseID,
                String buyID) {
            return createStore(parseStoreType(storeName), storeID, browseID, buyID);
        }

    }
    public static final StoreLinkCompanion Companion = new StoreLinkCompanion();

    /**
     * parseStoreType matches these names exactly through valueOf, so renaming a constant changes
     * which store names are accepted.
     */
    public enum StoreType {
        GOOGLEPLAY,
        AMAZON,
        NONE
    }

    /**
     * The type of this store
     */
    private StoreType storeType;
    public void setStoreType (StoreType storeType) {
        this.storeType = storeType;
    }
    public StoreType getStoreType () {
        return storeType;
    }

    /**
     * The ID of this store
     */
    private String storeID = "";
    public void setStoreID (String storeID) {
        this.storeID = storeID;
    }
    public String getStoreID () {
        return storeID;
    }

    /**
     * The ID of a group to browse
     */
    private String browseID = "";
    public void setBrowseID (String browseID) {
        this.browseID = browseID;
    }

    /**
     * The ID of a game to buy
     */
    private String buyID = "";
    public void setBuyID (String buyID) {
        this.buyID = buyID;
    }
    public String getBuyID () {
        return buyID;
    }

    /**
     * Used to open the store's page for the publisher
     */
    public abstract void openStore (Activity activity);

    /**
     * Used to open a specific game for purchase
     * If the buyID is null, then it will use this store's default
     */
    public abstract void openStoreItem (Activity activity, String buyID);

    /**
     * Used to open a browse of a group of games
     * If the browseID is null, then it will use this store's ID
     */
    public abstract void openBrowse (Activity activity, String browseID);

    /**
     * Whether or not you can search from this link
     */
    public abstract boolean supportsSearch ();

    /**
     * Whether or not you can open an item's details from this link
     */
    public abstract boolean supportsDetails ();

    /**
     * Whether or not you can browse from this link
     */
    public abstract boolean supportsBrowse ();

    /**
     * Opens the primary uri if an activity can handle it, otherwise opens the
     * backup uri. If the backup uri is null, then doesn't do anything
     */
    protected final void launchFirstAvailable (Activity activity, Uri primaryUri,
            Uri backupUri) {
        // try to open the primary uri if some activity can handle it
        Intent primaryIntent;
        // The primary intent is started only if some activity resolves it. Otherwise control falls
        // through to the backup.
        if (primaryUri != null) {
            primaryIntent = new Intent(Intent.ACTION_VIEW);
            primaryIntent.setData(primaryUri);
            if (primaryIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(primaryIntent);
                // Returning here ensures that at most one activity is launched per call.
                return;
            }
        }
        // if primary uri didn't work then fall back to the backup uri
        if (backupUri != null) {
            // The backup is started without a resolve check, so a device with no handler for it
            // raises ActivityNotFoundException.
            Intent backupIntent = new Intent(Intent.ACTION_VIEW);
            backupIntent.setData(backupUri);
            activity.startActivity(backupIntent);
        }
    }

    /**
     * NoStoreLink can be used to have no store link
     */
    private static final class NoStoreLink extends StoreLink {

        /**
         * Every action is a no-op and every supports flag is false, so a NONE link never launches
         * anything.
         */
        @Override
        public void openStore (Activity activity) {
        }

        @Override
        public void openStoreItem (Activity activity, String buyID) {
        }

        @Override
        public void openBrowse (Activity activity, String browseID) {
        }

        @Override
        public boolean supportsSearch () {
            return false;
        }

        @Override
        public boolean supportsDetails () {
            return false;
        }

        @Override
        public boolean supportsBrowse () {
            return false;
        }

        public NoStoreLink () {
            setStoreType(StoreType.NONE);
        }

    }

    /**
     * A GooglePlayLink can be used to open games in the Google Play store
     */
    private static final class GooglePlayLink extends StoreLink {

        @Override
        public void openStore (Activity activity) {
            // The market scheme is tried first. The web address is used when no installed app
            // claims it.
            launchFirstAvailable(activity, Uri.parse("market://search?q=pub:Sample Publisher"),
                Uri.parse("http://play.google.com/store/search?q=pub:Sample Publisher"));
        }

        @Override
        public void openStoreItem (Activity activity, String buyID) {
            // A null argument falls back to the configured buy ID. If that is empty too, nothing
            // opens.
            if (buyID == null) {
                buyID = getBuyID();
            }
            if (buyID != null && buyID.length() != 0) {
                launchFirstAvailable(activity, Uri.parse("market://details?id=" + buyID),
                    Uri.parse("https://play.google.com/store/apps/details?id=" + buyID));
            }
        }

        @Override
        public void openBrowse (Activity activity, String browseID) {
            // A null argument falls back to the store ID. An empty or missing result opens nothing.
            if (browseID == null) {
                browseID = getStoreID();
            }
            if (browseID == null || browseID.length() == 0) {
                return;
            }
            // Browsing uses the same details address form as openStoreItem.
            launchFirstAvailable(activity, Uri.parse("market://details?id=" + browseID),
                Uri.parse("https://play.google.com/store/apps/details?id=" + browseID));
        }

        @Override
        public boolean supportsSearch () {
            return true;
        }

        @Override
        public boolean supportsDetails () {
            return true;
        }

        @Override
        public boolean supportsBrowse () {
            return true;
        }

        /**
         * The type is fixed here, because createStore never calls setStoreType itself.
         */
        public GooglePlayLink () {
            setStoreType(StoreType.GOOGLEPLAY);
        }
    }

    /**
     * An AmazonLink can be used to open games in the Amazon store
     */
    private static final class AmazonLink extends StoreLink {

        /**
         * This will try to open it in this order: 1) the Amazon app
         * 2) a browser
         */
        @Override
        public void openStore (Activity activity) {
            // The app scheme is tried first, with the web address as the fallback, as the method
            // comment describes.
            launchFirstAvailable(activity, Uri.parse("amzn://apps/android?s=Sample%20Publisher"),
                Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=Sample%20Publisher"));
        }

        /**
         * launches amazon/app or -> amazon/web
         */
        @Override
        public void openStoreItem (Activity activity, String buyID) {
            if (buyID == null) {
                buyID = getBuyID();
            }
            if (buyID != null && buyID.length() != 0) {
                launchFirstAvailable(activity, Uri.parse("amzn://apps/android?p=" + buyID),
                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + buyID));
            }
        }

        /**
         * launches amazon/app or -> amazon/web
         */
        @Override
        public void openBrowse (Activity activity, String browseID) {
            if (browseID == null) {
                browseID = getStoreID();
            }
            if (browseID == null || browseID.length() == 0) {
                return;
            }
            launchFirstAvailable(activity, Uri.parse("amzn://apps/android?p=" + browseID),
                Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + browseID));
        }

        @Override
        public boolean supportsSearch () {
            return true;
        }

        @Override
        public boolean supportsDetails () {
            return true;
        }

        @Override
        public boolean supportsBrowse () {
            return true;
        }

        public AmazonLink () {
            setStoreType(StoreType.AMAZON);
        }
    }
}
