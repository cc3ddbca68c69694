/*
 * Game activity. Loading the native library "samp" when the class loads gives the declared natives
 * their implementations, and onCreate builds every overlay and then the player list over the
 * engine's content. The methods the overlays call run on the caller's thread: they hide other
 * overlays, or pass commands, dialog answers and HUD visibility to the natives. The methods the
 * engine calls wrap each view change in runOnUiThread, so callers on any thread reach the views on
 * the main thread. onDestroy releases the menus before the superclass teardown.
 */
package com.norvatia.game.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.ui.MobileAuthMenu;
import com.norvatia.game.main.ui.MobileBankMenu;
import com.norvatia.game.main.ui.MobileCallMenu;
import com.norvatia.game.main.ui.MobileCoinAdsMenu;
import com.norvatia.game.main.ui.MobileDealershipMenu;
import com.norvatia.game.main.ui.MobileDialerMenu;
import com.norvatia.game.main.ui.MobileExtraAppMenu;
import com.norvatia.game.main.ui.MobileItemAdsMenu;
import com.norvatia.game.main.ui.MobileJobsMenu;
import com.norvatia.game.main.ui.MobileOrgGarageMenu;
import com.norvatia.game.main.ui.MobileOrgsMenu;
import com.norvatia.game.main.ui.MobileParkingMenu;
import com.norvatia.game.main.ui.MobilePhoneMenu;
import com.norvatia.game.main.ui.MobileResellerMenu;
import com.norvatia.game.main.ui.MobileRgMenu;
import com.norvatia.game.main.ui.MobileSocialLinksMenu;
import com.norvatia.game.main.ui.MobileTwitterMenu;
import com.norvatia.game.main.ui.MobileVipShopMenu;
import com.norvatia.game.main.ui.PlayerAdapter;
import com.norvatia.game.main.ui.RadialAnimations;
import com.norvatia.game.main.ui.RadialVehicles;

/**
 * The game activity. The engine (the native library "samp") draws the game; this activity lays the
 * in-game overlays over it, sends their commands to the game through the natives, and offers the
 * engine the public entry points that show them, each run on the UI thread.
 */
public class SAMP extends Activity {

    static {
        // Must load before any native method is called. A static block runs when the class is
        // first loaded, so it always precedes onCreate.
        System.loadLibrary("samp");
    }

    /**
     * One instance per overlay, each created once in onCreate and kept for the activity's
     * lifetime. Every entry point below reaches an overlay only through these private fields.
     */
    private MobileAuthMenu mobileAuthMenu;
    private MobilePhoneMenu mobilePhoneMenu;
    private MobileDialerMenu mobileDialerMenu;
    private MobileBankMenu mobileBankMenu;
    private MobileCallMenu mobileCallMenu;
    private MobileExtraAppMenu mobileExtraAppMenu;
    private MobileTwitterMenu mobileTwitterMenu;
    private MobileSocialLinksMenu mobileSocialLinksMenu;
    private MobileCoinAdsMenu mobileCoinAdsMenu;
    private MobileItemAdsMenu mobileItemAdsMenu;
    private MobileVipShopMenu mobileVipShopMenu;
    private MobileDealershipMenu mobileDealershipMenu;
    private MobileJobsMenu mobileJobsMenu;
    private MobileOrgsMenu mobileOrgsMenu;
    private MobileOrgGarageMenu mobileOrgGarageMenu;
    private MobileParkingMenu mobileParkingMenu;
    private MobileResellerMenu mobileResellerMenu;
    private MobileRgMenu mobileRgMenu;
    /**
     * Radial menus. radialVehicles is built without the activity, unlike every other overlay here.
     */
    private RadialAnimations radialAnimations;
    private RadialVehicles radialVehicles;
    /**
     * Root of the roster built in createPlayerList. showPlayerList and hidePlayerList act on it
     * through Util's fades.
     */
    private View playerListLayout;
    /**
     * Backs the roster. The search field filters it, and the engine fills it through
     * clearPlayerList and addPlayerToList.
     */
    private PlayerAdapter playerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each overlay adds itself over the content, hidden until the engine shows it.
        mobileAuthMenu = new MobileAuthMenu(this);
        mobilePhoneMenu = new MobilePhoneMenu(this);
        mobileDialerMenu = new MobileDialerMenu(this);
        mobileBankMenu = new MobileBankMenu(this);
        mobileCallMenu = new MobileCallMenu(this);
        mobileExtraAppMenu = new MobileExtraAppMenu(this);
        mobileTwitterMenu = new MobileTwitterMenu(this);
        mobileSocialLinksMenu = new MobileSocialLinksMenu(this);
        mobileCoinAdsMenu = new MobileCoinAdsMenu(this);
        mobileItemAdsMenu = new MobileItemAdsMenu(this);
        mobileVipShopMenu = new MobileVipShopMenu(this);
        mobileDealershipMenu = new MobileDealershipMenu(this);
        mobileJobsMenu = new MobileJobsMenu(this);
        mobileOrgsMenu = new MobileOrgsMenu(this);
        mobileOrgGarageMenu = new MobileOrgGarageMenu(this);
        mobileParkingMenu = new MobileParkingMenu(this);
        mobileResellerMenu = new MobileResellerMenu(this);
        mobileRgMenu = new MobileRgMenu(this);
        radialAnimations = new RadialAnimations(this);
        radialVehicles = new RadialVehicles();
        // Built last, so the player list is added to the content after the overlays that add
        // themselves in their constructors.
        createPlayerList();
    }

    @Override
    protected void onDestroy() {
        // Each menu built in onCreate is released before super.onDestroy, while the activity's
        // views are still in place. For the dialer, release only hides its layout and clears its
        // flag.
        mobileAuthMenu.release();
        mobilePhoneMenu.release();
        mobileDialerMenu.release();
        mobileBankMenu.release();
        mobileCallMenu.release();
        mobileExtraAppMenu.release();
        mobileTwitterMenu.release();
        mobileSocialLinksMenu.release();
        mobileCoinAdsMenu.release();
        mobileItemAdsMenu.release();
        mobileVipShopMenu.release();
        mobileDealershipMenu.release();
        mobileJobsMenu.release();
        mobileOrgsMenu.release();
        mobileOrgGarageMenu.release();
        mobileParkingMenu.release();
        mobileResellerMenu.release();
        mobileRgMenu.release();
        super.onDestroy();
    }

    /**
     * The player list has no layout of its own: a search field over the roster, built here.
     */
    private void createPlayerList() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xCC101820);

        EditText search = new EditText(this);
        search.setHint("Buscar jogador");
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0xFF9AA8B5);
        search.setBackgroundColor(0x33FFFFFF);
        // The search field takes the full width and only its natural height.
        layout.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        playerAdapter = new PlayerAdapter();
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(playerAdapter);
        // A height of 0 with a weight of 1 makes the list fill all the height left under the
        // search field.
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Only afterTextChanged does work. Each edit refilters the roster with the field's whole
        // current text, so clearing the field passes an empty string to filter.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                playerAdapter.filter(s.toString());
            }
        });

        // The column is added as a full-screen layer over the content already there, overlays
        // included.
        addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerListLayout = layout;
        // Hidden at once, with no fade, so it stays out of sight until the engine calls
        // showPlayerList.
        Util.HideLayout(playerListLayout, false);
    }

    // --- Natives, served by the engine ---

    public native void sendCommandV(byte[] command);

    /**
     * Answers a server dialog by id. hideMobileSocialLinksMenu uses it with button 0, list item -1
     * and empty input to report a close.
     */
    native void sendDialogResponse(int dialogId, int button, int listItem, byte[] input);

    /**
     * Called with the inverse of an overlay's active state, so the HUD and an active overlay never
     * show together through these two callers.
     */
    native void setHudVisible(boolean visible);

    // --- What the overlays call ---

    public void hideMobilePhoneMenu() {
        mobilePhoneMenu.hide();
    }

    /**
     * Closes the phone app that is open and brings the phone back on its home screen.
     */
    public void returnToMobilePhoneHome() {
        // Hides the four phone apps this class can close, whichever one is open, then shows the
        // phone's home screen. The dialer's hide does nothing when it is not visible, so hiding
        // every one of them is harmless for it.
        mobileBankMenu.hide();
        mobileExtraAppMenu.hide();
        mobileTwitterMenu.hide();
        mobileDialerMenu.hide();
        mobilePhoneMenu.showHome();
    }

    public void showMobileExtraApp(int appId) {
        mobileExtraAppMenu.showApp(appId);
    }

    public void hideMobileExtraAppMenu() {
        mobileExtraAppMenu.hide();
    }

    public void showMobileDialerMenu() {
        mobileDialerMenu.show();
    }

    public void hideMobileTwitterMenu() {
        mobileTwitterMenu.hide();
    }

    /**
     * With respond and a dialog id of 0 or more, the server's dialog is answered as closed.
     */
    public void hideMobileSocialLinksMenu(int dialogId, boolean respond) {
        // The menu always hides first, whatever the arguments. Example: (12, true) sends
        // sendDialogResponse(12, 0, -1, an empty array). (12, false) or (-1, true) sends nothing.
        mobileSocialLinksMenu.hide();
        if (respond && dialogId >= 0) {
            sendDialogResponse(dialogId, 0, -1, new byte[0]);
        }
    }

    public void openExternalSocialLink(String label, String url, int dialogId) {
        // The link opens first. The dialog then gets the same closing reply as a plain dismissal,
        // so the server learns of no choice beyond the close.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        hideMobileSocialLinksMenu(dialogId, true);
    }

    public void showInGameNotification(String message) {
        // Runs on the caller's thread, unlike the engine entry points below. The dialer calls it
        // from a click listener, which is already on the UI thread.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void hideMobileCoinAdsMenu() {
        mobileCoinAdsMenu.hide();
    }

    public void hideMobileItemAdsMenu() {
        mobileItemAdsMenu.hide();
    }

    public void hideMobileVipShopMenu() {
        mobileVipShopMenu.hide();
    }

    public void hideMobileJobsMenu() {
        mobileJobsMenu.hide();
    }

    public void hideMobileOrgsMenu() {
        mobileOrgsMenu.hide();
    }

    public void hideMobileOrgGarageMenu() {
        mobileOrgGarageMenu.hide();
    }

    public void hideMobileParkingMenu() {
        mobileParkingMenu.hide();
    }

    public void hideMobileResellerMenu() {
        mobileResellerMenu.hide();
    }

    public void hideMobileRgMenu() {
        mobileRgMenu.hide();
    }

    /**
     * The game's HUD is hidden while a work card is being signed.
     */
    public void setSigningOverlayActive(boolean active) {
        // An active value of true hides the HUD, and false shows it again.
        setHudVisible(!active);
    }

    /**
     * The game's HUD is hidden while a radial menu is up.
     */
    public void onRadialMenuVisibilityChanged(boolean visible) {
        // The same inversion applies to the radial menus: visible hides the HUD, and hidden
        // restores it.
        setHudVisible(!visible);
    }

    // --- What the engine calls ---

    public void showMobileAuthMenu() {
        // Engine entry points post each change with runOnUiThread. From another thread the change
        // runs later on the main thread. When the caller is already on the main thread, it runs at
        // once.
        runOnUiThread(() -> mobileAuthMenu.show());
    }

    public void hideMobileAuthMenu() {
        runOnUiThread(() -> mobileAuthMenu.hide());
    }

    public void showMobilePhoneMenu() {
        runOnUiThread(() -> mobilePhoneMenu.show());
    }

    public void setMobileWhatsAppUnreadCount(int count) {
        // The count is captured by the lambda, so each posted call applies the value it was given,
        // even if newer calls follow before it runs.
        runOnUiThread(() -> mobilePhoneMenu.setWhatsAppUnreadCount(count));
    }

    public void incrementMobileWhatsAppUnreadCount() {
        runOnUiThread(() -> mobilePhoneMenu.incrementWhatsAppUnreadCount());
    }

    public void showMobileBankMenu(String state) {
        // The state string goes to the bank menu unread here. Its meaning is up to MobileBankMenu.
        runOnUiThread(() -> mobileBankMenu.showState(state));
    }

    public void showMobileBankReceipt(String receipt) {
        runOnUiThread(() -> mobileBankMenu.showReceipt(receipt));
    }

    public void hideMobileBankMenu() {
        runOnUiThread(() -> mobileBankMenu.hide());
    }

    public void showMobileCallMenu(String state) {
        runOnUiThread(() -> mobileCallMenu.showState(state));
    }

    public void hideMobileCallMenu() {
        runOnUiThread(() -> mobileCallMenu.hide());
    }

    public void showMobileTwitterMenu(String feed) {
        runOnUiThread(() -> mobileTwitterMenu.showFeed(feed));
    }

    public void showMobileSocialLinksMenu(int dialogId, String content) {
        runOnUiThread(() -> mobileSocialLinksMenu.showDialog(dialogId, content));
    }

    public void showMobileCoinAdsMenu(String payload) {
        runOnUiThread(() -> mobileCoinAdsMenu.showPayload(payload));
    }

    public void showMobileItemAdsMenu(String payload) {
        runOnUiThread(() -> mobileItemAdsMenu.showPayload(payload));
    }

    public void showMobileVipShopMenu(String payload) {
        runOnUiThread(() -> mobileVipShopMenu.showPayload(payload));
    }

    public void showMobileDealershipMenu(String payload) {
        runOnUiThread(() -> mobileDealershipMenu.showPayload(payload));
    }

    public void hideMobileDealershipMenu() {
        runOnUiThread(() -> mobileDealershipMenu.hide());
    }

    public void showMobileJobsMenu(String payload) {
        runOnUiThread(() -> mobileJobsMenu.showPayload(payload));
    }

    public void onMobileJobSigned(String jobName) {
        runOnUiThread(() -> mobileJobsMenu.onJobSigned(jobName));
    }

    public void showMobileOrgsMenu(String payload) {
        runOnUiThread(() -> mobileOrgsMenu.showPayload(payload));
    }

    public void showMobileOrgGarageMenu(String payload) {
        runOnUiThread(() -> mobileOrgGarageMenu.showPayload(payload));
    }

    public void showMobileParkingMenu(String payload) {
        runOnUiThread(() -> mobileParkingMenu.showPayload(payload));
    }

    public void showMobileResellerMenu(String payload) {
        runOnUiThread(() -> mobileResellerMenu.showPayload(payload));
    }

    public void showMobileRgMenu(String payload) {
        runOnUiThread(() -> mobileRgMenu.showPayload(payload));
    }

    public void updateMobileRgInsignias(String insignias) {
        // Goes to a static method of MobileRgMenu rather than to the mobileRgMenu instance.
        runOnUiThread(() -> MobileRgMenu.updateInsigniasFromServer(insignias));
    }

    public void showRadialAnimations() {
        runOnUiThread(() -> radialAnimations.show());
    }

    public void showRadialVehicles() {
        runOnUiThread(() -> radialVehicles.show());
    }

    public void showPlayerList() {
        runOnUiThread(() -> {
            // The roster fades in from alpha 0 and is then raised above its sibling views, so it
            // draws over overlays added after it.
            Util.ShowLayout(playerListLayout, true);
            playerListLayout.bringToFront();
        });
    }

    public void hidePlayerList() {
        // The fade runs first, and the roster becomes GONE only once it ends.
        runOnUiThread(() -> Util.HideLayout(playerListLayout, true));
    }

    public void clearPlayerList() {
        // Calls posted from one thread run in posting order on the main thread. An engine refresh
        // that clears and then re-adds rows therefore keeps that order.
        runOnUiThread(() -> playerAdapter.clear());
    }

    public void addPlayerToList(int id, String name, int score, int ping) {
        // Each row is posted separately, with its values captured at call time.
        runOnUiThread(() -> playerAdapter.add(id, name, score, ping));
    }
}
