/*
 * Drives the phone-style overlays of the game activity (login, lock and home screens, dialer,
 * bank, calls, extra apps, a Twitter feed, social links) by calling the activity's show and hide
 * methods as the engine would and then tapping real views. Each test checks which panels are shown
 * afterwards and which commands reached the test engine, in the order sent. Overlays chain into
 * each other: most apps are reached from the phone's home screen, and several close back to it.
 * After each show call the clock is advanced so the overlay has settled before it is read or
 * tapped.
 */
package com.norvatia.game.main;

import static com.norvatia.game.TestSupport.advance;
import static com.norvatia.game.TestSupport.find;
import static com.norvatia.game.TestSupport.tap;
import static com.norvatia.game.TestSupport.text;
import static com.norvatia.game.TestSupport.withText;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvatia.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneOverlaysTest extends GameTest {
    /**
     * Every app test starts from the unlocked home screen, since the phone first opens on its lock
     * screen and only the unlock button reveals the app icons.
     */
    private void openPhoneHome() {
        game.showMobilePhoneMenu();
        advance(1000);
        click(R.id.mobile_phone_unlock_button);
    }

    @Test
    public void nativeCallsReachTheEngine() throws Exception {
        // The command is handed over as UTF-8 bytes, and the assertion shows the engine receives
        // "ação" intact, so the bytes are decoded as UTF-8 on the way through.
        game.sendCommandV("/teste ação".getBytes("UTF-8"));
        assertEquals(asList("[engine] sendCommandV /teste ação"), engine.lines());
    }

    @Test
    public void loginMenuSendsItsCommands() throws Exception {
        game.showMobileAuthMenu();
        advance(1000);
        assertTrue(shown(R.id.mobile_auth_button_login));
        assertNotNull(((ImageView) game.findViewById(R.id.mobile_auth_background_image)).getDrawable());
        assertTrue(shown(R.id.mobile_auth_music_indicator));
        // The bars are animated (their scale leaves 1) until the menu hides
        View bar = game.findViewById(R.id.mobile_auth_music_bar_1);
        // A scale of exactly 1 would mean the music bars are not animating; the 0.01 margin only
        // rules out values very close to 1.
        assertNotEquals(1f, bar.getScaleY(), 0.01f);

        click(R.id.mobile_auth_button_login);
        click(R.id.mobile_auth_button_register);
        click(R.id.mobile_auth_button_recover);
        click(R.id.mobile_auth_button_credits);
        assertEquals(asList("[engine] sendCommand /logar", "[engine] sendCommand /registrar",
                "[engine] sendCommand /recuperar", "[engine] sendCommand /creditos"), engine.lines());

        game.hideMobileAuthMenu();
        advance(1000);
        assertFalse(shown(R.id.mobile_auth_button_login));
        assertEquals(View.GONE, game.findViewById(R.id.mobile_auth_music_indicator).getVisibility());
        // Hiding the menu must stop the animation and put the bar back at scale 1 exactly, with
        // zero tolerance, rather than leave it frozen mid-animation.
        assertEquals(1f, bar.getScaleY(), 0f);
    }

    @Test
    public void phoneOpensItsApps() throws Exception {
        // The unread count is set before the phone opens, so the badge must already read 3 once
        // the home screen appears.
        game.setMobileWhatsAppUnreadCount(3);
        game.showMobilePhoneMenu();
        advance(1000);
        assertTrue(shown(R.id.mobile_phone_lock_time));
        assertFalse(shown(R.id.mobile_phone_home_container));
        assertTrue(text(game, R.id.mobile_phone_lock_time).matches("\\d\\d:\\d\\d"));
        // The expected lock-screen date is built from the same Portuguese (Brazil) pattern with
        // only its first letter capitalised, e.g. a weekday name starting in lower case comes out
        // as "Sexta-feira, ...".
        String date = new SimpleDateFormat("EEEE, dd 'de' MMM", new Locale("pt", "BR")).format(new Date());
        assertEquals(Character.toUpperCase(date.charAt(0)) + date.substring(1), text(game, R.id.mobile_phone_lock_date));

        click(R.id.mobile_phone_unlock_button);
        assertTrue(shown(R.id.mobile_phone_home_container));
        assertFalse(shown(R.id.mobile_phone_lock_container));
        assertEquals("3", text(game, R.id.mobile_phone_app_whatsapp_badge));
        game.incrementMobileWhatsAppUnreadCount();
        assertEquals("4", text(game, R.id.mobile_phone_app_whatsapp_badge));
        game.setMobileWhatsAppUnreadCount(150);
        // Counts above 99 are capped for display: 150 shows "99", and incrementing from there
        // still shows "99".
        assertEquals("99", text(game, R.id.mobile_phone_app_whatsapp_badge));
        game.incrementMobileWhatsAppUnreadCount();
        assertEquals("99", text(game, R.id.mobile_phone_app_whatsapp_badge));

        int[] apps = {R.id.mobile_phone_app_status, R.id.mobile_phone_app_bank, R.id.mobile_phone_app_whatsapp, R.id.mobile_phone_app_twitter};
        // Each of these apps hides the whole phone panel when opened, so the home screen has to be
        // reopened before every tap.
        for (int app : apps) {
            openPhoneHome();
            click(app);
            assertFalse(shown(R.id.mobile_phone_panel));
        }
        assertEquals(asList("[engine] sendCommandV /statuscel", "[engine] sendCommandV /bankapk",
                "[engine] sendCommandV /whatsappapk", "[engine] sendCommandV /twitterapk"), engine.lines());
        // Opening WhatsApp clears its badge, hiding it entirely instead of showing zero.
        assertEquals(View.GONE, game.findViewById(R.id.mobile_phone_app_whatsapp_badge).getVisibility());

        openPhoneHome();
        click(R.id.mobile_phone_app_config);
        assertFalse(shown(R.id.mobile_phone_panel));
        // Config and YouTube share one extra-app panel whose title is set per app, and its back
        // button returns to the phone's home screen so the next app icon can be tapped directly.
        assertEquals("CONFIG", text(game, R.id.mobile_extra_app_title));
        assertTrue(shown(R.id.mobile_extra_app_title));
        click(R.id.mobile_extra_app_back);
        click(R.id.mobile_phone_app_youtube);
        assertEquals("YOUTUBE", text(game, R.id.mobile_extra_app_title));
        click(R.id.mobile_extra_app_back);

        click(R.id.mobile_phone_close);
        assertFalse(shown(R.id.mobile_phone_panel));
        openPhoneHome();
        // A tap inside the panel leaves the phone open; only the dimmed area around it closes the
        // overlay.
        tapAt(R.id.mobile_phone_panel, 10, 10);
        assertTrue(shown(R.id.mobile_phone_panel));
        tapOutside(R.id.mobile_phone_panel);
        assertFalse(shown(R.id.mobile_phone_panel));
    }

    @Test
    public void dialerCallsTheNumberTyped() throws Exception {
        openPhoneHome();
        click(R.id.mobile_phone_app_phone);
        assertFalse(shown(R.id.mobile_phone_panel));
        assertTrue(shown(R.id.mobile_dialer_number));

        // Calling with no digits shows a toast and sends nothing; the single engine line checked
        // below proves no empty call went out.
        click(R.id.mobile_dialer_call);
        assertEquals("Digite um numero.", ShadowToast.getTextOfLatestToast());
        for (int key : new int[]{R.id.mobile_dialer_key_5, R.id.mobile_dialer_key_0, R.id.mobile_dialer_key_9, R.id.mobile_dialer_key_1}) {
            click(key);
        }
        // Delete removes only the last digit typed: 5, 0, 9, 1 becomes "509".
        click(R.id.mobile_dialer_delete);
        assertEquals("509", text(game, R.id.mobile_dialer_number));
        click(R.id.mobile_dialer_call);
        // A successful call hides the dialer and sends the number, not to the phone's home screen.
        assertFalse(shown(R.id.mobile_dialer_number));
        assertEquals(asList("[engine] sendCommandV /ligar 509"), engine.lines());

        game.showMobileDialerMenu();
        advance(1000);
        click(R.id.mobile_dialer_close);
        assertFalse(shown(R.id.mobile_dialer_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));

        click(R.id.mobile_phone_app_phone);
        tapOutside(R.id.mobile_dialer_panel);
        assertFalse(shown(R.id.mobile_dialer_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));
    }

    @Test
    public void bankShowsTheAccountAndSendsPix() throws Exception {
        // The menu data is pipe-separated and each field is percent-decoded before display, so
        // "1500%2C00" appears as "1500,00".
        game.showMobileBankMenu("S|1500%2C00|200|123.456.789-00|1");
        advance(1000);
        assertTrue(shown(R.id.mobile_bank_home_content));
        assertEquals("1500,00", text(game, R.id.mobile_bank_balance));
        assertEquals("200", text(game, R.id.mobile_bank_cash));
        assertEquals("123.456.789-00", text(game, R.id.mobile_bank_cpf));
        // A last field of "1" shows Pix as active; the "S|0|0|0|0" call below shows a "0" there
        // gives "Pix indisponivel".
        assertEquals("Pix ativo", text(game, R.id.mobile_bank_pix_status));

        click(R.id.mobile_bank_pix_button);
        assertTrue(shown(R.id.mobile_bank_pix_content));
        EditText target = game.findViewById(R.id.mobile_bank_pix_target);
        EditText value = game.findViewById(R.id.mobile_bank_pix_value);
        // Submitting with an empty target flags the target field, then an empty value flags the
        // value field, and neither attempt sends a command.
        click(R.id.mobile_bank_pix_submit);
        assertNotNull(target.getError());
        target.setText("12");
        click(R.id.mobile_bank_pix_submit);
        assertNotNull(value.getError());
        assertEquals(emptyList(), engine.lines());
        value.setText("50");
        click(R.id.mobile_bank_pix_submit);
        // The second submit sends nothing more: only one "/bankapkpix 12 50" appears in the engine
        // lines below.
        click(R.id.mobile_bank_pix_submit);

        // Receipt fields are decoded the same way; "%20" and "%2F" show as a space and a slash,
        // and the value is shown with an "R$ " prefix.
        game.showMobileBankReceipt("R|Maria%20Souza|987|50|1450|TX-1|18%2F12%2F2026");
        advance(1000);
        assertTrue(shown(R.id.mobile_bank_receipt_content));
        assertEquals("Maria Souza", text(game, R.id.mobile_bank_receipt_target));
        assertEquals("R$ 50", text(game, R.id.mobile_bank_receipt_value));
        assertEquals("18/12/2026", text(game, R.id.mobile_bank_receipt_date));

        click(R.id.mobile_bank_refresh);
        // Back first leaves the receipt for the bank's home content, and a second back closes the
        // bank and returns to the phone's home screen.
        click(R.id.mobile_bank_back);
        assertTrue(shown(R.id.mobile_bank_home_content));
        click(R.id.mobile_bank_back);
        assertFalse(shown(R.id.mobile_bank_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));
        assertEquals(asList("[engine] sendCommandV /bankapkpix 12 50", "[engine] sendCommandV /bankapk"), engine.lines());

        game.showMobileBankMenu("S|0|0|0|0");
        advance(1000);
        assertEquals("Pix indisponivel", text(game, R.id.mobile_bank_pix_status));
        tapOutside(R.id.mobile_bank_panel);
        assertFalse(shown(R.id.mobile_bank_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));
    }

    @Test
    public void callsAnswerAndHangUp() throws Exception {
        // The first field picks the call state: "IN" shows an incoming call with an answer button
        // and a "Recusar" label.
        game.showMobileCallMenu("IN|Maria|5550123|");
        advance(1000);
        assertEquals("RECEBENDO", text(game, R.id.mobile_call_title));
        assertEquals("Ligando para voce", text(game, R.id.mobile_call_status));
        assertTrue(shown(R.id.mobile_call_answer));
        assertFalse(shown(R.id.mobile_call_voice_hint));
        assertEquals("Recusar", text(game, R.id.mobile_call_decline_label));
        click(R.id.mobile_call_answer);
        click(R.id.mobile_call_decline);

        // "ACT" switches the same panel to an ongoing call, hiding answer, showing the voice hint
        // and relabelling decline as "Desligar".
        game.showMobileCallMenu("ACT|Maria|5550123|");
        advance(1000);
        assertEquals("EM LIGACAO", text(game, R.id.mobile_call_title));
        assertTrue(shown(R.id.mobile_call_voice_hint));
        assertFalse(shown(R.id.mobile_call_answer));
        assertEquals("Desligar", text(game, R.id.mobile_call_decline_label));
        // Answer and decline each sent their own short command while the call was incoming.
        assertEquals(asList("[engine] sendCommandV /at", "[engine] sendCommandV /des"), engine.lines());

        game.hideMobileCallMenu();
        advance(1000);
        assertFalse(shown(R.id.mobile_call_panel));
    }

    @Test
    public void extraAppConfigOpensTheGameSettings() throws Exception {
        openPhoneHome();
        click(R.id.mobile_phone_app_config);
        // The config app's primary button sends the settings command and closes the panel, while
        // its secondary button only shows a toast.
        assertEquals("ABRIR CONFIG", text(game, R.id.mobile_extra_app_primary));
        click(R.id.mobile_extra_app_secondary);
        assertEquals("Configuracoes do celular disponiveis em breve.", ShadowToast.getTextOfLatestToast());
        click(R.id.mobile_extra_app_primary);
        assertFalse(shown(R.id.mobile_extra_app_panel));
        assertEquals(asList("[engine] sendCommandV /configuracoes"), engine.lines());

        openPhoneHome();
        click(R.id.mobile_phone_app_youtube);
        click(R.id.mobile_extra_app_primary);
        // YouTube's primary button shows a toast and sends nothing; the engine lines checked above
        // hold only the config command.
        assertEquals("YouTube em desenvolvimento.", ShadowToast.getTextOfLatestToast());
        click(R.id.mobile_extra_app_back);
        assertFalse(shown(R.id.mobile_extra_app_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));
    }

    /** The like and dislike buttons of the feed's post at this index. */
    private List<View> reactions(int post) {
        LinearLayout feed = game.findViewById(R.id.mobile_twitter_feed_list);
        // Reaction buttons are recognised by shape alone: a clickable horizontal row whose first
        // child is an icon.
        return find(feed.getChildAt(post), v -> v instanceof LinearLayout && v.hasOnClickListeners()
                && ((LinearLayout) v).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void twitterListsReactsAndPosts() throws Exception {
        // Three lines are given but only two posts appear: "bad line" lacks the pipe fields and is
        // skipped instead of failing the whole feed.
        game.showMobileTwitterMenu("T|7|Player%20One|Ola%20mundo|12:00|0|1|3|0|1\nbad line\nT|8|Maria|Oi|12:01|1|0|0|2|0");
        advance(1000);
        assertEquals(2, ((LinearLayout) game.findViewById(R.id.mobile_twitter_feed_list)).getChildCount());
        assertFalse(shown(R.id.mobile_twitter_empty));
        View feed = game.findViewById(R.id.mobile_twitter_feed_list);
        assertNotNull(withText(feed, "Player One"));
        assertNotNull(withText(feed, "Ola mundo"));

        // The same like button sends "0" for post 7 and "1" for post 8, so the value sent depends
        // on each post's own fields and not just on which button was tapped.
        tap(reactions(0).get(0));
        tap(reactions(0).get(1));
        tap(reactions(1).get(0));

        click(R.id.mobile_twitter_compose_button);
        assertTrue(shown(R.id.mobile_twitter_compose_input));
        EditText input = game.findViewById(R.id.mobile_twitter_compose_input);
        click(R.id.mobile_twitter_compose_send);
        assertEquals("Digite algo", input.getError().toString());
        // The limit is 140 characters: a post of 141 'a' characters is refused with an error and
        // nothing is sent.
        input.setText(new String(new char[141]).replace('\0', 'a'));
        click(R.id.mobile_twitter_compose_send);
        assertEquals("Limite de 140 caracteres", input.getError().toString());
        // The line break in the post is sent as a space, giving "/twitterapkpost Bom dia cidade"
        // on a single command line.
        input.setText("Bom dia\ncidade");
        click(R.id.mobile_twitter_compose_send);
        click(R.id.mobile_twitter_refresh);
        assertEquals(asList("[engine] sendCommandV /twitterapkreaction 7 0", "[engine] sendCommandV /twitterapkreaction 7 -1",
                "[engine] sendCommandV /twitterapkreaction 8 1", "[engine] sendCommandV /twitterapkpost Bom dia cidade",
                "[engine] sendCommandV /twitterapk"), engine.lines());

        // An empty feed string shows the empty-state view, and reloading the feed also clears any
        // text left in the compose box.
        game.showMobileTwitterMenu("");
        advance(1000);
        assertTrue(shown(R.id.mobile_twitter_empty));
        assertEquals("", input.getText().toString());

        click(R.id.mobile_twitter_compose_button);
        // Back from compose returns to the feed; a second back leaves Twitter for the phone's home
        // screen.
        click(R.id.mobile_twitter_back);
        assertTrue(shown(R.id.mobile_twitter_feed_container));
        click(R.id.mobile_twitter_back);
        assertFalse(shown(R.id.mobile_twitter_panel));
        assertTrue(shown(R.id.mobile_phone_home_container));

        click(R.id.mobile_phone_app_twitter);
        game.showMobileTwitterMenu("");
        advance(1000);
        // Close, unlike back, hides both the Twitter panel and the phone behind it.
        click(R.id.mobile_twitter_close);
        assertFalse(shown(R.id.mobile_twitter_panel));
        assertFalse(shown(R.id.mobile_phone_panel));
    }

    @Test
    public void socialLinksOpenAndAnswerTheDialog() throws Exception {
        // Each row is matched by name in the dialog text; the colour-tag prefix is ignored and "em
        // breve" marks Instagram as unavailable, while YouTube, absent from the text, still shows
        // "ABRIR".
        game.showMobileSocialLinksMenu(12, "{FFFFFF}Discord: discord.gg/norvatia entre ja\n{AAAAAA}Instagram: em breve\n");
        advance(1000);
        assertTrue(shown(R.id.mobile_social_links_panel));
        assertEquals("ABRIR", text(game, R.id.mobile_social_row_discord_action));
        assertEquals("INDISP.", text(game, R.id.mobile_social_row_instagram_action));
        assertEquals("ABRIR", text(game, R.id.mobile_social_row_youtube_action));

        // An unavailable row only shows a toast: the panel stays open and no browser intent is
        // started.
        click(R.id.mobile_social_row_instagram);
        assertEquals("Instagram indisponivel no momento.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.mobile_social_links_panel));
        assertNull(shadowOf(game).getNextStartedActivity());

        // The Discord row opens only the link part of its line, as an https URL, dropping the
        // trailing words, and closes the panel.
        click(R.id.mobile_social_row_discord);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://discord.gg/norvatia", open.getDataString());
        assertFalse(shown(R.id.mobile_social_links_panel));

        // With empty text, the TikTok action still opens a fixed profile URL, so rows not named in
        // the text use built-in links.
        game.showMobileSocialLinksMenu(13, "");
        advance(1000);
        click(R.id.mobile_social_row_tiktok_action);
        assertEquals("https://tiktok.com/@ExampleServer", shadowOf(game).getNextStartedActivity().getDataString());

        game.showMobileSocialLinksMenu(14, "");
        advance(1000);
        click(R.id.mobile_social_links_close);
        assertFalse(shown(R.id.mobile_social_links_panel));
        // Each time the panel closes, the dialog id it was opened with is answered once, with the
        // same fixed trailing values.
        assertEquals(asList("[engine] sendDialogResponse 12 0 -1 ", "[engine] sendDialogResponse 13 0 -1 ",
                "[engine] sendDialogResponse 14 0 -1 "), engine.lines());
    }

    @Test
    public void overlayMessagesShowOverTheGame() {
        // In-game notifications are shown as a toast rather than as an overlay panel.
        game.showInGameNotification("Mensagem do jogo");
        assertEquals("Mensagem do jogo", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Mensagem do jogo"));
    }
}
