/*
 * Robolectric tests of the launcher, driven through its real screens. Each test serves web API
 * files from a local server, starts the app at SplashActivity, and follows it to MainActivity. It
 * then taps views and checks text, alpha, started intents, toasts and the settings.ini file. Web
 * replies land through the main looper, so checks on them use waitFor, while timed changes such as
 * polls, slides and fades are driven with advance. After each test, the home activity is torn
 * down, the server stops and Glide is torn down.
 */
package com.norvatia.game.launcher;

import static com.norvatia.game.TestSupport.advance;
import static com.norvatia.game.TestSupport.tap;
import static com.norvatia.game.TestSupport.text;
import static com.norvatia.game.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvatia.game.R;
import com.norvatia.game.TestSupport.WebApi;
import com.norvatia.game.launcher.util.SnowfallView;
import com.norvatia.game.main.SAMP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    /**
     * A fresh server for each test, so files put into it never carry over to the next test.
     */
    private WebApi api;
    /**
     * The last home activity started. start and close destroy it, so only one runs at a time.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void serveWebApi() throws Exception {
        api = new WebApi();
    }

    @After
    public void close() {
        if (home != null) home.pause().stop().destroy();
        api.close();
        Glide.tearDown();
    }

    /** Starts the app from its LAUNCHER activity, as a tap on its icon does. */
    private MainActivity start() {
        // Destroying the previous home first lets a test restart the app and check what it reloads
        // from the ini file.
        if (home != null) home.pause().stop().destroy();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must finish itself and name MainActivity as its next activity.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(MainActivity.class, next).setup();
        return home.get();
    }

    private File settingsIni() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SAMP/settings.ini");
    }

    private String ini() throws Exception {
        return new String(Files.readAllBytes(settingsIni().toPath()), StandardCharsets.UTF_8);
    }

    private void writeIni(String text) throws Exception {
        settingsIni().getParentFile().mkdirs();
        Files.write(settingsIni().toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String latestToast() {
        // Toasts here carry their own view, so the message is read from its notification_message
        // text.
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.notification_message)).getText().toString();
    }

    private static boolean snowing(SnowfallView view) throws Exception {
        // isRunning is private, so it is read by reflection. Renaming it in SnowfallView makes
        // this throw NoSuchFieldException.
        Field running = SnowfallView.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        return running.getBoolean(view);
    }

    @Test
    public void startShowsTheHomeScreen() throws Exception {
        MainActivity activity = start();
        String userId = text(activity, R.id.home_user_id);
        assertTrue(userId.matches("[A-HJ-NP-Z2-9]{10}"));
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.home_video_background).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_container).getVisibility());
        // The splash copied the default ini from assets, whose name is Nick_Name.
        assertTrue(ini().contains("name = Nick_Name"));

        SnowfallView snow = activity.findViewById(R.id.home_snowfall);
        // Snow runs while the activity is resumed, stops on pause, and starts again on resume.
        assertTrue(snowing(snow));
        home.pause();
        assertFalse(snowing(snow));
        home.resume();
        assertTrue(snowing(snow));

        assertEquals(userId, text(start(), R.id.home_user_id));
    }

    @Test
    public void nickIsReadFromAndSavedToSettings() throws Exception {
        EditText nick = start().findViewById(R.id.player_nick_home);
        // The default Nick_Name shows as an empty field.
        assertEquals("", nick.getText().toString());

        // Each edit is written to the ini at once, with no save step, and a restart reads it back.
        nick.setText("Joao_Silva");
        assertTrue(ini().contains("name = Joao_Silva"));
        assertEquals("Joao_Silva", ((EditText) start().findViewById(R.id.player_nick_home)).getText().toString());

        ((EditText) home.get().findViewById(R.id.player_nick_home)).setText("");
        // Clearing the field writes the default name back.
        assertTrue(ini().contains("name = Nick_Name"));
    }

    @Test
    public void playNeedsARealNick() {
        MainActivity activity = start();
        EditText nick = activity.findViewById(R.id.player_nick_home);
        // Blank text, the default name in any case, and the listed placeholders are each refused:
        // a toast shows and no activity starts.
        for (String placeholder : new String[]{"", "  ", "nick_name", "JOGADOR", "Ex: Nick_Name"}) {
            nick.setText(placeholder);
            tap(activity.findViewById(R.id.btn_play));
            assertEquals("Por favor, altere o seu nome para entrar.", latestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        nick.setText("Joao_Silva");
        tap(activity.findViewById(R.id.btn_play));
        // Once a real name is set, the play button starts the game activity.
        assertEquals(SAMP.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverStatusIsPolled() {
        // Values arrive as strings. online_count shows players1/maxPlayers, and ping gets an " ms"
        // suffix.
        api.files.put("players.php", "{\"servers\":[{\"name\":\"Norvatia RP\",\"players1\":\"120\",\"maxPlayers\":\"500\",\"ping\":\"35\"}]}");
        MainActivity activity = start();
        waitFor("server status", () -> text(activity, R.id.online_count).equals("120/500"));
        assertEquals("Norvatia RP", text(activity, R.id.server_name));
        assertEquals("35 ms", text(activity, R.id.ping_text));

        api.files.put("players.php", "{\"servers\":[{\"name\":\"Norvatia RP\",\"players1\":\"121\",\"maxPlayers\":\"500\",\"ping\":\"40\"}]}");
        // Moving the looper clock 10 seconds ahead triggers the next poll, which picks up the
        // changed file.
        advance(10000);
        waitFor("next poll", () -> text(activity, R.id.online_count).equals("121/500"));
    }

    @Test
    public void serverStatusTakesASingleServerAndDefaults() {
        // The reply is wrapped in a callback and holds a single server object with no ping. The
        // object is found inside the text, and ping falls back to 0.
        api.files.put("players.php", "callback({\"name\":\"Solo\",\"players1\":\"3\",\"maxPlayers\":\"50\"});");
        MainActivity activity = start();
        waitFor("single server", () -> text(activity, R.id.server_name).equals("Solo"));
        assertEquals("3/50", text(activity, R.id.online_count));
        assertEquals("0 ms", text(activity, R.id.ping_text));
    }

    @Test
    public void newsSlidesAndOpensTheVideo() {
        api.files.put("noticia.json", "[{\"titulo\":\"Evento de Natal\",\"youtube_url\":\"https://www.youtube.com/watch?v=abc123\"},"
                + "{\"titulo\":\"Nova cidade\",\"youtube_url\":\"https://youtu.be/xyz789\"}]");
        MainActivity activity = start();
        waitFor("news", () -> text(activity, R.id.news_card_text).equals("Evento de Natal"));
        LinearLayout dots = activity.findViewById(R.id.news_dots_container);
        assertEquals(2, dots.getChildCount());
        // The dot of the current item is fully opaque.
        assertEquals(1f, dots.getChildAt(0).getAlpha(), 0f);
        // The thumbnail can't load here: the logo placeholder shows
        assertNotNull(((ImageView) activity.findViewById(R.id.news_card_image)).getDrawable());

        // After 5 seconds the card slides to the second item, and the second dot becomes opaque.
        advance(5000);
        assertEquals("Nova cidade", text(activity, R.id.news_card_text));
        assertEquals(1f, dots.getChildAt(1).getAlpha(), 0f);

        tap(activity.findViewById(R.id.news_card));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The card opens the current item's youtube_url exactly as given.
        assertEquals("https://youtu.be/xyz789", open.getDataString());
    }

    @Test
    public void newsIsCutOutOfSurroundingTextAndReadAsUtf8() {
        // JSON wrapped in surrounding text, with accented characters. Both the extraction and the
        // UTF-8 decoding must hold for the title to match.
        api.files.put("noticia.json", "noticias({\"titulo\":\"Promoção de inverno\"});");
        MainActivity activity = start();
        waitFor("news", () -> text(activity, R.id.news_card_text).equals("Promoção de inverno"));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.news_dots_container)).getChildCount());
        tap(activity.findViewById(R.id.news_card));
        // An item without youtube_url opens nothing when tapped.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void socialIconsOpenOnlyWebLinks() {
        // Only discord holds a web link. The javascript: value, the empty telegram value and the
        // missing instagram key must each open nothing.
        api.files.put("links.json", "{\"discord\":\"https://discord.gg/norvatia\",\"youtube\":\"javascript:alert(1)\",\"telegram\":\"\"}");
        MainActivity activity = start();
        // Listeners appear only once links.json has been read.
        waitFor("links", () -> activity.findViewById(R.id.btn_discord).hasOnClickListeners());

        tap(activity.findViewById(R.id.btn_discord));
        assertEquals("https://discord.gg/norvatia", shadowOf(activity).getNextStartedActivity().getDataString());
        for (int id : new int[]{R.id.btn_youtube, R.id.btn_instagram, R.id.btn_telegram}) {
            tap(activity.findViewById(id));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void accountStatusSaysItIsComing() {
        tap(start().findViewById(R.id.btn_account_status_home));
        assertEquals("Status do jogador disponivel em breve.", latestToast());
    }

    @Test
    public void settingsShowAndWriteTheIni() throws Exception {
        // 13 lines and VoiceChatEnable Off match buttons. FPSLimit 45 matches no button, so 120
        // shows; fps "maybe" falls back to on; the missing ChatOverlayFontSize shows 6.
        writeIni("[client]\nname = Joao\n\n[gui]\nChatMaxMessages = 13\nFPSLimit = 45\nVoiceChatEnable = Off\nfps = maybe\n");
        MainActivity activity = start();
        View panel = activity.findViewById(R.id.settings_container);
        tap(activity.findViewById(R.id.btn_settings_home));
        // The panel fades in, and one second of looper time lets the fade finish.
        advance(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Active buttons are opaque; a missing or unlisted value shows the default
        assertEquals(1f, activity.findViewById(R.id.lines_13).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.lines_7).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.chat_font_6).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.fps_limit_120).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.voip_off).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.voip_on).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.fps_on).getAlpha(), 0f);

        // Each tap writes its key to the ini at once. Booleans are written as true or false, and
        // untouched keys such as name stay.
        tap(activity.findViewById(R.id.lines_10));
        tap(activity.findViewById(R.id.chat_font_7));
        tap(activity.findViewById(R.id.voip_on));
        tap(activity.findViewById(R.id.fps_off));
        tap(activity.findViewById(R.id.fps_limit_60));
        String ini = ini();
        for (String line : new String[]{"ChatMaxMessages = 10", "ChatOverlayFontSize = 7", "VoiceChatEnable = true", "fps = false", "FPSLimit = 60", "name = Joao"}) {
            assertTrue(line, ini.contains(line));
        }
        assertEquals(1f, activity.findViewById(R.id.lines_10).getAlpha(), 0f);
        // Only the picked button of a group stays opaque; the one picked before drops to 0.5.
        assertEquals(0.5f, activity.findViewById(R.id.lines_13).getAlpha(), 0f);

        tap(activity.findViewById(R.id.btn_back_settings));
        advance(1000);
        // The panel becomes GONE only after its fade-out ends.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void settingsClickKeepsTheNickTyped() throws Exception {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.player_nick_home)).setText("Caio_Nunes");
        tap(activity.findViewById(R.id.btn_settings_home));
        advance(1000);
        // A settings write must keep the name just typed, not the one read at start, and a restart
        // must show it too.
        tap(activity.findViewById(R.id.lines_10));
        assertTrue(ini().contains("ChatMaxMessages = 10"));
        assertTrue(ini().contains("name = Caio_Nunes"));
        assertEquals("Caio_Nunes", ((EditText) start().findViewById(R.id.player_nick_home)).getText().toString());
    }

    @Test
    public void iniBooleansTakeTheirSpellings() throws Exception {
        // In each pair, the first value must read as on for voip and the second as off for fps.
        // Spaces and case are ignored, and 1/0, yes/no, on/off and true/false are all accepted.
        String[][] cases = {{"1", "0"}, {" yes ", "NO"}, {"ON", "false"}, {"TRUE", "off"}};
        for (String[] values : cases) {
            writeIni("[gui]\nVoiceChatEnable = " + values[0] + "\nfps = " + values[1] + "\n");
            MainActivity activity = start();
            assertEquals(values[0], 1f, activity.findViewById(R.id.voip_on).getAlpha(), 0f);
            assertEquals(values[1], 1f, activity.findViewById(R.id.fps_off).getAlpha(), 0f);
        }
    }

    @Test
    public void reinstallRestoresTheDefaults() throws Exception {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.player_nick_home)).setText("Joao_Silva");
        assertTrue(ini().contains("name = Joao_Silva"));

        tap(activity.findViewById(R.id.btn_settings_home));
        advance(1000);
        // Reinstall deletes settings.ini, finishes the launcher and starts the splash, which
        // copies the defaults again.
        tap(activity.findViewById(R.id.button_reinstall));
        assertFalse(settingsIni().exists());
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The fresh ini brings back Nick_Name, which shows as an empty field.
        assertEquals("", ((EditText) start().findViewById(R.id.player_nick_home)).getText().toString());
        assertTrue(ini().contains("name = Nick_Name"));
    }
}
